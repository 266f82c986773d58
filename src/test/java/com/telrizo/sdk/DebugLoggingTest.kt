/*
 * Checks that enableDebugLogging(true) turns on the SDK's debug and verbose lines and an "HTTP"
 * line naming the events path. The logs are read back from Robolectric's ShadowLog after a tracked
 * event arrives.
 */
package com.telrizo.sdk

import android.util.Log
import com.telrizo.sdk.core.Telrizo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DebugLoggingTest {
    @Test
    fun debugLoggingWritesVerboseSdkAndHttpLogs() {
        val backend = Backend()
        backend.initialize { enableDebugLogging(true) }
        Telrizo.track("logged")
        // Waiting for delivery means the queue and HTTP lines have been written before the logs
        // are read.
        backend.await("logged")

        val logs = ShadowLog.getLogs()
        assertTrue(logs.any { it.tag == "EventTracker" && it.type == Log.DEBUG && it.msg == "Tracked event: logged" })
        assertTrue(logs.any { it.tag == "EventQueue" && it.type == Log.VERBOSE })
        assertTrue(logs.any { it.tag == "HTTP" && it.msg.contains("/api/v1/events") })
    }
}
