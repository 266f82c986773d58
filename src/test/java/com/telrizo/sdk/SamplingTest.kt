/*
 * With sampleRate and errorSampleRate at 0, track, screen and trackError calls are dropped. The
 * SDK's own session_start and identify events are still sent, and nothing reaches the errors path.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.Telrizo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SamplingTest {
    @Test
    fun zeroRatesDropTrackScreenAndErrorsButNotInternalEvents() {
        val backend = Backend()
        backend.initialize { sampleRate(0f).errorSampleRate(0f).enableAutoTracking(false) }
        Telrizo.track("sampled_out")
        Telrizo.screen("Sampled")
        Telrizo.trackError(IllegalStateException("sampled out"))
        Telrizo.identify("user-1")

        backend.await("session_start")
        backend.await("identify")
        // Settling before the exact check gives any dropped event time to show up if it was sent
        // after all.
        backend.settle()
        // The two names are sorted because their send order is not fixed.
        assertEquals(listOf("identify", "session_start"), backend.names().sorted())
        assertEquals(0, backend.calls(Backend.ERRORS_PATH).size)
    }
}
