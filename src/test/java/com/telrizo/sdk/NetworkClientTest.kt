/*
 * Tests NetworkClient's requests and how it sorts their outcomes. GET config and POST
 * view-structure calls return the server's JSON answer as a map. sendEvents returns a
 * NetworkResult.Error whose retryable flag is true for 5xx, 429 and connection failures, and false
 * for other rejections and for malformed URLs. A GET answered with 429 returns null after one
 * attempt.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.network.AuthManager
import com.telrizo.sdk.network.NetworkClient
import com.telrizo.sdk.network.NetworkResult
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkClientTest {
    private fun config(endpoint: String) = TelrizoConfig.Builder("key").apiEndpoint(endpoint).build()

    @Test
    fun fetchConfigAndSendViewStructureAnswerTheServersSettings() {
        // The handler matches the full path, query included, so the config request must carry
        // project_key=key.
        val backend = Backend {
            when (it.path) {
                "/api/v1/config?project_key=key" -> MockResponse().setBody("""{"sampleRate":0.5}""")
                "/api/v1/dom-config" -> MockResponse().setBody("""{"enableAutoTracking":false}""")
                else -> null
            }
        }
        // The client gets an AuthManager, so requests carry a bearer token; the token request
        // itself is left out of the header check below.
        val client = NetworkClient(config(backend.url), AuthManager(RuntimeEnvironment.getApplication(), config(backend.url)))
        // The JSON number 0.5 comes back as the Double 0.5.
        assertEquals(0.5, runBlocking { client.fetchConfig() }!!["sampleRate"])
        val answer = runBlocking { client.sendViewStructure(mapOf("screen" to "checkout", "views" to listOf(mapOf("type" to "button")))) }
        assertEquals(false, answer!!["enableAutoTracking"])

        // The client adds project_key and platform to the posted body beside the views it was
        // given.
        val posted = backend.calls("/api/v1/dom-config").single()
        assertEquals("key", posted.json["project_key"].asString)
        assertEquals("android", posted.json["platform"].asString)
        assertEquals("button", posted.json["views"].asJsonArray[0].asJsonObject["type"].asString)
        assertTrue(backend.calls.filter { it.path != Backend.TOKEN_PATH }.all { it.headers["Authorization"] == "Bearer token-1" && it.headers["X-Project-Key"] == "key" })
    }

    @Test
    fun postMarksServerErrorsRateLimitsAndIoFailuresRetryableAndOtherFailuresFinal() {
        // Each events POST takes the next code in order: 503, then 429, then 400.
        val codes = ArrayDeque(listOf(503, 429, 400))
        val backend = Backend { if (it.path == Backend.EVENTS_PATH) MockResponse().setResponseCode(codes.removeFirst()) else null }
        // Each call builds a fresh client. The cast throws if sendEvents returns anything but an
        // Error, even though an empty list is sent.
        fun send(endpoint: String) = runBlocking { NetworkClient(config(endpoint)).sendEvents(emptyList()) } as NetworkResult.Error

        assertTrue(send(backend.url).retryable)
        assertTrue(send(backend.url).retryable)
        val rejected = send(backend.url)
        assertEquals(400, rejected.code)
        assertFalse(rejected.retryable)

        // ServerSocket(0) binds a free port and use closes it again, so connecting to that port is
        // expected to fail with code -1.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = send("http://localhost:$closedPort")
        assertEquals(-1, unreachable.code)
        assertTrue(unreachable.retryable)
        // A malformed URL is final, not retryable.
        assertFalse(send("not a url").retryable)
    }

    @Test
    fun getAnswersNothingOnARateLimitAndDoesNotRetry() {
        val backend = Backend { MockResponse().setResponseCode(429) }
        assertNull(runBlocking { NetworkClient(config(backend.url)).fetchConfig() })
        // One recorded call shows fetchConfig does not retry a 429.
        assertEquals(1, backend.calls.size)
    }
}
