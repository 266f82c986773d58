/*
 * Sends five manual error reports through Telrizo.trackError and checks the report body and
 * headers. It also checks the severity chosen for each throwable and the truncation of long stack
 * traces. Finally, a report the Backend refuses with 500 must come back as an "error" event
 * through the event queue. The mock fails only those error calls whose body contains "unsent".
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.Telrizo
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorTrackingTest {
    @Test
    fun trackErrorSendsRatedReportsAndQueuesAFailedSendAsAnErrorEvent() {
        val backend = Backend { if (it.path == Backend.ERRORS_PATH && "unsent" in it.body) MockResponse().setResponseCode(500) else null }
        backend.initialize()
        // 80 frames, so the trace is long enough to be truncated.
        val deep = Exception("deep").apply { stackTrace = Array(80) { StackTraceElement("Deep", "call$it", "Deep.kt", it) } }
        Telrizo.trackError(IllegalArgumentException("bad input"), mapOf("screen" to "cart"))
        Telrizo.trackError(OutOfMemoryError("heap"))
        Telrizo.trackError(RuntimeException("Read timeout"))
        Telrizo.trackError(deep)
        Telrizo.trackError(IllegalStateException("unsent"))

        // Waits until all five reports, including the refused one, have reached the errors path.
        val reports = backend.poll("5 error reports") { backend.calls(Backend.ERRORS_PATH).takeIf { it.size == 5 } }
        fun report(message: String) = reports.map { it.json }.single { it["message"].asString == message }

        val bad = report("bad input")
        // An IllegalArgumentException is rated low. Below, an OutOfMemoryError is rated critical
        // and a RuntimeException with "Read timeout" high.
        assertEquals("low", bad["severity"].asString)
        assertFalse(bad["is_crash"].asBoolean)
        assertEquals("java.lang.IllegalArgumentException", bad["error_type"].asString)
        assertEquals("cart", bad["properties"].asJsonObject["screen"].asString)
        assertEquals("test-key", bad["project_key"].asString)
        assertEquals(Telrizo.getSessionId(), bad["sessionId"].asString)
        assertTrue(bad["stack_trace"].asString.startsWith("java.lang.IllegalArgumentException: bad input"))
        assertTrue(listOf("device", "app", "memory").all { bad[it].isJsonObject })
        assertTrue(reports.all { it.headers["Authorization"]!!.startsWith("Bearer ") })

        assertEquals("critical", report("heap")["severity"].asString)
        assertEquals("high", report("Read timeout")["severity"].asString)
        val trace = report("deep")["stack_trace"].asString.lines()
        // The 80-frame trace is cut to 51 lines, ending with the truncation marker.
        assertEquals(51, trace.size)
        assertEquals("... (truncated)", trace.last())

        // The refused report reappears as a queued event named "error", with its message in
        // properties.
        val queued = backend.await("error")
        assertEquals("unsent", queued["properties"].asJsonObject["message"].asString)
        assertEquals("error", queued["type"].asString)
    }
}
