/*
 * Checks that initializing through Backend starts a session and sends a session_start carrying
 * device, screen and app context. It then checks that track and screen calls arrive with the right
 * properties. Every event request must carry a bearer token and the current session and user ids.
 * A second initialize with another key must leave the session unchanged.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.Telrizo
import com.telrizo.sdk.core.TelrizoConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    @Test
    fun initializeStartsSessionAndSendsEventsWithTokenSessionAndUser() {
        val backend = Backend()
        backend.initialize()
        assertTrue(Telrizo.initialized)
        // Only "amount" is checked; "coupon" is null.
        Telrizo.track("purchase", mapOf("amount" to 5, "coupon" to null))
        Telrizo.screen("Home")

        // session_start is sent by initialize itself, without any call from the test.
        val start = backend.await("session_start")
        assertEquals(5, backend.await("purchase")["properties"].asJsonObject["amount"].asInt)
        assertEquals("Home", backend.await("screen_view")["properties"].asJsonObject["screen_name"].asString)

        // The token request identifies the client by the key that Backend.initialize used.
        assertEquals("test-key", backend.calls(Backend.TOKEN_PATH).first().json["client_id"].asString)
        val sessionId = Telrizo.getSessionId()!!
        val userId = Telrizo.getUserId()!!
        // With no identify call, the user id is an anonymous one.
        assertTrue(userId.startsWith("anon_"))
        for ((event, headers) in backend.events()) {
            // Every events request must carry a bearer token of the form "token-" followed by
            // digits.
            assertTrue(headers["Authorization"]!!.matches(Regex("Bearer token-\\d+")))
            assertEquals(sessionId, event["sessionId"].asString)
            assertEquals(userId, event["userId"].asString)
        }
        val props = start["properties"].asJsonObject
        assertEquals("android", props["platform"].asString)
        // The session_start properties group device, screen and app details into separate objects.
        assertTrue(props["device"].asJsonObject.has("model") && props["screen"].asJsonObject.has("width") && props["app"].asJsonObject.has("packageName"))

        // A second initialize is ignored: no second session starts.
        Telrizo.initialize(TelrizoConfig.minimal("other-key"))
        assertEquals(sessionId, Telrizo.getSessionId())
    }
}
