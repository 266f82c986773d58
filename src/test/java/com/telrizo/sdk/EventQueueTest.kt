/*
 * Tests EventQueue's batching, its timer flush, its retry on server errors and its persistence of
 * unsent events. Each test builds a queue through queue() against a Backend and enqueues events
 * inside runBlocking. It then reads back what the Backend received, either right away or by
 * polling when only the timer can send. Tests that need a rejection install a handler that answers
 * the events path with an error until a flag changes. Unsent events survive in the app's files
 * directory, so a second queue on the same application sees them.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.network.EventQueue
import com.telrizo.sdk.network.NetworkClient
import com.telrizo.sdk.tracking.Event
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventQueueTest {
    /**
     * Every event gets a random id, so no two are duplicates; the name is the only field the tests
     * read back.
     */
    private fun event(name: String) = Event(UUID.randomUUID().toString(), name, "track", 1L, "session", "user", mapOf("n" to 1), emptyMap())

    /**
     * Unless a test lowers them, the defaults are a batch of 10, a one-minute interval and a limit
     * of 1000. With those, nothing is sent during a test except by a full batch or an explicit
     * flush().
     */
    private fun queue(backend: Backend, batchSize: Int = 10, intervalMs: Long = 60_000, max: Int = 1000) = EventQueue(
        RuntimeEnvironment.getApplication(), NetworkClient(TelrizoConfig.Builder("key").apiEndpoint(backend.url).build()),
        "key", batchSize, intervalMs, max)

    /**
     * Returns the "event" field of each entry in the posted "events" array, in the order they were
     * sent.
     */
    private fun batchNames(call: Backend.Call) = call.json.getAsJsonArray("events").map { it.asJsonObject["event"].asString }

    @Test
    fun fullBatchIsSentAtOnceAndTheTimerSendsTheRest() {
        val backend = Backend()
        val queue = queue(backend, batchSize = 2, intervalMs = 200)
        // The check follows straight after, with no start() or flush(), so reaching batchSize 2
        // must send the batch before enqueue returns.
        runBlocking { queue.enqueue(event("a")); queue.enqueue(event("b")) }
        assertEquals(listOf("a", "b"), backend.names())

        // One event stays below batchSize 2, so only the 200 ms timer started here can send "c";
        // that is why the test polls.
        queue.start()
        runBlocking { queue.enqueue(event("c")) }
        backend.poll("the timer's flush") { backend.names().takeIf { "c" in it } }
        // The posted event carries client_id equal to the key given to EventQueue.
        assertEquals("key", backend.calls(Backend.EVENTS_PATH).last().json.getAsJsonArray("events")[0].asJsonObject["client_id"].asString)
        queue.stop()
    }

    @Test
    fun serverErrorIsRetriedAndTheBatchSentOnce() {
        // The first events POST gets a 500 and clears the flag, so every later attempt is answered
        // normally.
        var failNext = true
        val backend = Backend { if (it.path == Backend.EVENTS_PATH && failNext) MockResponse().setResponseCode(500).also { failNext = false } else null }
        val queue = queue(backend)
        runBlocking { queue.enqueue(event("a")); queue.flush() }
        // Two calls means one failed attempt plus one retry inside the same flush(). A size of 0
        // shows the batch left the queue only after it succeeded.
        assertEquals(2, backend.calls(Backend.EVENTS_PATH).size)
        assertEquals(0, queue.size())
    }

    @Test
    fun rejectedBatchIsNotRetriedButKeptPersistedAndSentByTheNextQueue() {
        var reject = true
        // Every events POST gets a 400 until reject is cleared further down.
        val backend = Backend { if (it.path == Backend.EVENTS_PATH && reject) MockResponse().setResponseCode(400) else null }
        val first = queue(backend)
        runBlocking { first.enqueue(event("a")); first.flush() }
        // A single call shows a 400 is not retried, and the event stays queued.
        assertEquals(1, backend.calls(Backend.EVENTS_PATH).size)
        assertEquals(1, first.size())

        reject = false
        // A new queue on the same application loads the event that the first queue persisted.
        val restarted = queue(backend)
        assertEquals(1, restarted.size())
        runBlocking { restarted.flush() }
        assertEquals(listOf("a"), batchNames(backend.calls(Backend.EVENTS_PATH).last()))
        assertEquals(0, restarted.size())
    }

    @Test
    fun eachSnapshotReplacesTheLastAndEventsSentLaterAreNotLoadedAgain() {
        var reject = true
        val backend = Backend { if (it.path == Backend.EVENTS_PATH && reject) MockResponse().setResponseCode(400) else null }
        val first = queue(backend)
        runBlocking { first.enqueue(event("a")); first.flush(); first.enqueue(event("b")); first.flush() }
        // Two failed flushes leave exactly one file, so the second snapshot replaced the first
        // rather than being added beside it.
        assertEquals(1, File(RuntimeEnvironment.getApplication().filesDir, "telrizo_events").list()!!.size)

        reject = false
        runBlocking { first.flush() }
        // Both events go out in one batch once the server accepts them.
        assertEquals(listOf("a", "b"), batchNames(backend.calls(Backend.EVENTS_PATH).last()))
        // A fresh queue loads nothing, so the snapshot was cleared after the successful send.
        assertEquals(0, queue(backend).size())
    }

    @Test
    fun oldestEventsAreDroppedPastTheQueueLimit() {
        val backend = Backend()
        // With max 3 and the default batch of 10, nothing is sent before flush(). Of five events,
        // the two oldest, "a" and "b", are dropped.
        val queue = queue(backend, max = 3)
        runBlocking {
            listOf("a", "b", "c", "d", "e").forEach { queue.enqueue(event(it)) }
            queue.flush()
        }
        assertEquals(listOf("c", "d", "e"), backend.names())
    }
}
