/*
 * Checks that an uncaught crash whose error report gets HTTP 500 is stored as an "error" event
 * with is_crash set. It does so by building a fresh EventQueue, as a later start would, and
 * flushing it to the same Backend.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.network.EventQueue
import com.telrizo.sdk.network.NetworkClient
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashQueueTest {
    @Test
    fun crashReportThatFailsToSendIsQueuedAndWrittenToDisk() {
        // Installed before initialize, so the SDK's handler has a no-op handler to pass the crash
        // on to.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        val backend = Backend { if (it.path == Backend.ERRORS_PATH) MockResponse().setResponseCode(500) else null }
        backend.initialize()
        // join() returns only after the uncaught-exception handling has run on the crashing
        // thread.
        thread { throw IllegalStateException("offline") }.join()

        // The app's next start loads the queue from disk and sends it.
        val config = TelrizoConfig.Builder("test-key").apiEndpoint(backend.url).build()
        runBlocking { EventQueue(RuntimeEnvironment.getApplication(), NetworkClient(config), "test-key").flush() }
        val queued = backend.events().map { it.first }.single { it["event"].asString == "error" }
        assertTrue(queued["properties"].asJsonObject["is_crash"].asBoolean)
    }
}
