/*
 * Tests how a session is restored and how it expires. earlierSession writes a previous session
 * into the "telrizo_session" preferences, and the test then drives the process lifecycle registry
 * to move the app between background and foreground. A session idle for less than the timeout is
 * restored at startup and kept across a quick background and foreground, with no session_start.
 * One idle for longer keeps its id until the next ON_START, which starts a new session and calls
 * the callback with the new id.
 */
package com.telrizo.sdk

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.telrizo.sdk.core.Telrizo
import com.telrizo.sdk.tracking.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()
    // The host step Robolectric skips: the process lifecycle, driven as Android drives it.
    private val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    /** A session left by an earlier run of the app, last active [idleMs] ago; the app is in the background. */
    private fun earlierSession(id: String, idleMs: Long) {
        // Moves the process to the stopped state first, so the test's later ON_START is a real
        // return to the foreground.
        if (process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        val now = System.currentTimeMillis()
        app.getSharedPreferences("telrizo_session", Context.MODE_PRIVATE).edit()
            .putString("session_id", id).putLong("session_start", now - idleMs - 60_000).putLong("last_active", now - idleMs).commit()
    }

    @Test
    fun sessionIsRestoredAfterRestartAndKeptOnReturnWithinTheTimeout() {
        // 30 s idle is inside the 1-minute timeout, so the session is restored.
        earlierSession("restored-session", idleMs = 30_000)
        val backend = Backend()
        backend.initialize { sessionTimeoutMinutes(1).enableAutoTracking(false) }
        assertEquals("restored-session", Telrizo.getSessionId())

        // A background and foreground round trip within the timeout keeps the same id.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals("restored-session", Telrizo.getSessionId())

        Telrizo.track("in_session")
        assertEquals("restored-session", backend.await("in_session")["sessionId"].asString)
        backend.settle()
        // A restored session sends no session_start.
        assertTrue("session_start" !in backend.names())
    }

    @Test
    fun returnAfterTheTimeoutStartsANewSession() {
        // 61 s idle is past the 60 s timeout.
        earlierSession("stale-session", idleMs = 61_000)
        val started = mutableListOf<String>()
        val sessions = SessionManager(app, 1) { started += it }
        // Creating the manager alone does not replace the stale id; only the next foreground does.
        assertEquals("stale-session", sessions.sessionId)

        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertNotEquals("stale-session", sessions.sessionId)
        // The callback runs exactly once, with the new session id.
        assertEquals(listOf(sessions.sessionId), started)
    }
}
