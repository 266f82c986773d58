/*
 * Drives AuthManager against a Backend mock that, by default, issues "token-N", where N counts
 * every call the mock has received. Tests create several AuthManager instances on the same
 * Robolectric application. A token one instance obtained is therefore visible to the next, as
 * after a restart. The token path's call log shows how many fetches happened and which client_id
 * each one sent.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.network.AuthManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private fun auth(backend: Backend, clientId: String = "client-a") = AuthManager(
        RuntimeEnvironment.getApplication(), TelrizoConfig.Builder("key").clientId(clientId).apiEndpoint(backend.url).build())

    /**
     * Answers only the token path with the given body. Other paths fall through to the Backend
     * defaults.
     */
    private fun tokenAnswer(body: String) = Backend { if (it.path == Backend.TOKEN_PATH) MockResponse().setBody(body) else null }

    @Test
    fun tokenIsFetchedOnceAndReusedAfterRestart() {
        val backend = Backend()
        assertTrue(runBlocking { auth(backend).initialize() })
        // A second AuthManager on the same app reuses the stored token-1 without fetching again.
        // The next line checks that exactly one token call was made.
        assertEquals(mapOf("Authorization" to "Bearer token-1"), runBlocking { auth(backend).getAuthHeaders() })
        assertEquals("client-a", backend.calls(Backend.TOKEN_PATH).single().json["client_id"].asString)
    }

    @Test
    fun flatTokenResponseIsAccepted() {
        val backend = tokenAnswer("""{"token":"flat-token","expiresIn":3600,"success":true}""")
        assertEquals("Bearer flat-token", runBlocking { auth(backend).getAuthHeader() })
    }

    @Test
    fun tokenWithinFiveMinutesOfExpiryIsFetchedAgain() {
        // 240 seconds is inside the five-minute margin, so each getToken() fetches again, giving 2
        // token calls.
        val backend = tokenAnswer("""{"access_token":"short-lived","expires_in":240}""")
        val auth = auth(backend)
        runBlocking { auth.getToken(); auth.getToken() }
        assertEquals(2, backend.calls(Backend.TOKEN_PATH).size)
    }

    @Test
    fun storedTokenOfAnotherClientIsDropped() {
        val backend = Backend()
        runBlocking { auth(backend, "client-a").initialize() }
        // token-2 shows a second fetch: the token stored for client-a is not used for client-b.
        assertEquals(mapOf("Authorization" to "Bearer token-2"), runBlocking { auth(backend, "client-b").getAuthHeaders() })
        assertEquals("client-b", backend.calls(Backend.TOKEN_PATH).last().json["client_id"].asString)
    }

    @Test
    fun clientIdHeaderIsSentWhenNoTokenCanBeHad() {
        val backend = Backend { if (it.path == Backend.TOKEN_PATH) MockResponse().setResponseCode(503) else null }
        // When the token path answers 503, the headers fall back to the client id alone.
        assertEquals(mapOf("X-Client-ID" to "client-a"), runBlocking { auth(backend).getAuthHeaders() })
    }
}
