/*
 * Tests NetworkTracker two ways. First, the interceptor from Telrizo.getNetworkInterceptor, placed
 * on an app's own OkHttp client, must report each app request as an api_call event. That includes
 * 404s and connection failures, but not requests to the SDK's own endpoint. Second, a tracker
 * built by hand over an EventTracker must count a call only once per start id, keep success
 * statistics, and ignore calls while disabled.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.Telrizo
import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.network.EventQueue
import com.telrizo.sdk.network.NetworkClient
import com.telrizo.sdk.performance.NetworkTracker
import com.telrizo.sdk.tracking.EventTracker
import com.telrizo.sdk.tracking.SessionManager
import com.telrizo.sdk.tracking.UserManager
import java.io.IOException
import java.net.ServerSocket
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkTrackingTest {
    @Test
    fun interceptorReportsTheAppsCallsAndFailuresButNotTheSdksOwn() {
        val backend = Backend()
        // Auto tracking is off, so api_call events come only from the requests made below.
        backend.initialize { enableAutoTracking(false) }
        // The shop server answers its two queued responses in order: 200 "ok" for /items, then 404
        // for /missing.
        val shop = MockWebServer().apply { enqueue(MockResponse().setBody("ok")); enqueue(MockResponse().setResponseCode(404)); start() }
        val client = OkHttpClient.Builder().addInterceptor(Telrizo.getNetworkInterceptor()!!).build()
        // Executes the request and closes the body; an exception from the interceptor reaches the
        // caller.
        fun get(url: String) = client.newCall(Request.Builder().url(url).build()).execute().close()

        get(shop.url("/items").toString())
        get(shop.url("/missing").toString())
        val closedPort = ServerSocket(0).use { it.localPort }
        // The connection failure still reaches the app as an IOException, and below it is also
        // reported with status 0 and an error.
        assertThrows(IOException::class.java) { get("http://localhost:$closedPort/down") }
        get(backend.url + "api/v1/config")

        // Waits for the api_call whose url ends with the given path and returns its properties.
        fun call(path: String) = backend.await("api_call") { it["properties"].asJsonObject["url"].asString.endsWith(path) }["properties"].asJsonObject
        val ok = call("/items")
        assertEquals("GET", ok["method"].asString)
        assertEquals(200, ok["status"].asInt)
        assertTrue(ok["success"].asBoolean)
        assertFalse(call("/missing")["success"].asBoolean)
        val down = call("/down")
        assertEquals(0, down["status"].asInt)
        assertFalse(down["success"].asBoolean)
        assertTrue(down.has("error"))
        backend.settle()
        // Exactly three, for /items, /missing and /down, so the request to backend.url was not
        // reported.
        assertEquals(3, backend.names().count { it == "api_call" })
    }

    @Test
    fun manualCallsAreTimedCountedOnceAndIgnoredWhileDisabled() {
        val app = RuntimeEnvironment.getApplication()
        val config = TelrizoConfig.Builder("key").apiEndpoint("http://localhost:9").build()
        // Built by hand, without Telrizo.initialize. The session callback is empty because no
        // session event matters here.
        val events = EventTracker(config, EventQueue(app, NetworkClient(config), "key"), SessionManager(app, 30) {}, UserManager(app))
        val tracker = NetworkTracker(config, events)

        // The id returned here ties the later trackApiCallEnd to this start.
        val first = tracker.trackApiCallStart("https://shop.example/items", "get")
        tracker.trackApiCallEnd(first, "https://shop.example/items", "get", 200)
        // A second end with the same id is not counted again, so the total below stays at 2.
        tracker.trackApiCallEnd(first, "https://shop.example/items", "get", 200)
        val second = tracker.trackApiCallStart("https://shop.example/pay", "post")
        // A 500 counts as a failure: 1 failed of 2 gives a successRate of 50f.
        tracker.trackApiCallEnd(second, "https://shop.example/pay", "post", 500)

        val stats = tracker.getStats()
        assertEquals(2L, stats.totalRequests)
        assertEquals(1L, stats.failedRequests)
        assertEquals(50f, stats.successRate)
        tracker.setEnabled(false)
        // While disabled, trackApiCallStart tracks nothing and returns an empty id.
        assertEquals("", tracker.trackApiCallStart("https://shop.example/items", "get"))
    }
}
