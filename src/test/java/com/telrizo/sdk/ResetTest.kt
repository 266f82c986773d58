/*
 * Checks that reset after identify returns the SDK to an anonymous user. It starts a new session
 * whose session_start carries the new user id. Later events have no user traits and are sent with
 * a different auth token.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.Telrizo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResetTest {
    @Test
    fun resetStartsAnAnonymousUserWithoutTraitsTokenOrOldSession() {
        val backend = Backend()
        backend.initialize()
        Telrizo.identify("user-9", mapOf("plan" to "pro"))
        val oldSession = Telrizo.getSessionId()!!
        Telrizo.track("before_reset")
        backend.await("before_reset")
        // Keeps the Authorization header of the pre-reset request to compare after reset.
        val tokenBefore = backend.headersOf("before_reset")["Authorization"]

        // reset follows an identify with traits, so the checks below show both the user and the
        // traits were cleared.
        Telrizo.reset()

        assertTrue(Telrizo.isAnonymous())
        assertTrue(Telrizo.getUserId()!!.startsWith("anon_"))
        val newSession = Telrizo.getSessionId()!!
        assertNotEquals(oldSession, newSession)
        Telrizo.track("after_reset")
        val after = backend.await("after_reset")
        assertEquals(Telrizo.getUserId(), after["userId"].asString)
        assertFalse(after["context"].asJsonObject.has("userTraits"))
        // The new session's session_start already carries the new anonymous id, so reset replaces
        // the user before it starts the session.
        assertEquals(Telrizo.getUserId(), backend.await("session_start") { it["sessionId"].asString == newSession }["userId"].asString)
        assertNotEquals(tokenBefore, backend.headersOf("after_reset")["Authorization"])
    }
}
