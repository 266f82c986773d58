package com.telrizo.sdk

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telrizo.sdk.core.Telrizo
import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.core.TelrizoInitProvider
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric

/**
 * The SDK's backend in tests: a MockWebServer that records every request. [respond] may answer a
 * call itself; by default tokens are issued and everything else gets 200.
 */
class Backend(private val respond: (Call) -> MockResponse? = { null }) : Dispatcher() {
    class Call(val path: String, val headers: okhttp3.Headers, val body: String) {
        val json: JsonObject get() = JsonParser.parseString(body).asJsonObject
    }

    val calls = CopyOnWriteArrayList<Call>()
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val url: String get() = server.url("/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val call = Call(request.path!!, request.headers, request.body.readUtf8())
        calls += call
        return respond(call)
            ?: if (call.path == TOKEN_PATH) MockResponse().setBody("""{"access_token":"token-${calls.size}","expires_in":3600}""")
            else MockResponse().setBody("{}")
    }

    fun calls(path: String) = calls.filter { it.path == path }

    fun names(): List<String> = events().map { it.first["event"].asString }

    fun headersOf(name: String): okhttp3.Headers = events().first { it.first["event"].asString == name }.second

    /** Every event sent so far, each with its batch's headers. */
    fun events(): List<Pair<JsonObject, okhttp3.Headers>> =
        calls(EVENTS_PATH).flatMap { call -> call.json.getAsJsonArray("events").map { it.asJsonObject to call.headers } }

    /** Flushes until an event named [name] matching [where] has reached the server. */
    fun await(name: String, where: (JsonObject) -> Boolean = { true }): JsonObject = poll("event $name") {
        events().map { it.first }.firstOrNull { it["event"].asString == name && where(it) }
    }

    /** Flushes for a while so that anything still in flight arrives, for checks of what must not. */
    fun settle() {
        repeat(5) { if (Telrizo.initialized) Telrizo.flush(); Thread.sleep(100) }
    }

    fun <T> poll(what: String, find: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            find()?.let { return it }
            if (Telrizo.initialized) Telrizo.flush()
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what; got ${calls.map { it.path }}")
    }

    /** The host step Robolectric skips (the SDK's manifest provider), then initialize as an app does. */
    fun initialize(configure: TelrizoConfig.Builder.() -> Unit = {}) {
        Robolectric.setupContentProvider(TelrizoInitProvider::class.java)
        Telrizo.initialize(TelrizoConfig.Builder("test-key").apiEndpoint(url).apply(configure).build())
    }

    companion object {
        const val TOKEN_PATH = "/api/v1/auth/token"
        const val EVENTS_PATH = "/api/v1/events"
        const val ERRORS_PATH = "/api/v1/errors"
    }
}
