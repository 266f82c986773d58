/*
 * Checks that identify and setUserProperties merge their traits and attach the user id, the
 * identified flag and the traits to later events. The user and traits are persisted, so a new
 * UserManager on the same application reads them back.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.Telrizo
import com.telrizo.sdk.tracking.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserTest {
    @Test
    fun identifiedUserAndTraitsRideOnEventsAndPersistAcrossRestarts() {
        val backend = Backend()
        backend.initialize()
        assertTrue(Telrizo.isAnonymous())

        Telrizo.identify("user-7", mapOf("plan" to "pro"))
        // Adds age beside the plan trait set by identify, rather than replacing it.
        Telrizo.setUserProperties(mapOf("age" to 30))
        Telrizo.track("after_identify")

        assertEquals("user-7", Telrizo.getUserId())
        assertFalse(Telrizo.isAnonymous())
        val event = backend.await("after_identify")
        assertEquals("user-7", event["userId"].asString)
        val context = event["context"].asJsonObject
        assertTrue(context["isIdentified"].asBoolean)
        assertEquals("pro", context["userTraits"].asJsonObject["plan"].asString)
        assertEquals(30, context["userTraits"].asJsonObject["age"].asInt)
        // The identify event itself carries the traits given to identify.
        assertEquals("pro", backend.await("identify")["properties"].asJsonObject["traits"].asJsonObject["plan"].asString)

        // The next start of the app reads the same user back.
        val restarted = UserManager(RuntimeEnvironment.getApplication())
        assertEquals("user-7", restarted.getUserId())
        assertFalse(restarted.isAnonymous())
        // Read back from storage, age comes out as the Double 30.0, not the Int 30.
        assertEquals(mapOf("plan" to "pro", "age" to 30.0), restarted.getTraits())
    }
}
