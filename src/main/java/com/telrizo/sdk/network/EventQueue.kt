/*
 * Buffers tracking events in a bounded in-memory queue and sends them in batches through
 * NetworkClient. A send happens when the queue reaches batchSize, on a timer after start, or on an
 * explicit flush. Each flush sends at most one batch and retries retryable errors with growing
 * delays. On a final failure it puts the batch back and writes the whole queue to a JSON file,
 * which construction reads back so events survive a restart. The isFlushing flag lets only one
 * flush run at a time, and stop cancels the timer and writes a snapshot.
 */
package com.telrizo.sdk.network

import android.content.Context
import com.telrizo.sdk.tracking.Event
import com.telrizo.sdk.utils.Logger
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class EventQueue(
    private val context: Context,
    private val networkClient: NetworkClient,
    private val clientId: String,
    private val batchSize: Int = 20,
    private val flushIntervalMs: Long = 30000,
    private val maxQueueSize: Int = 1000
) {
    private val gson = Gson()
    private val memoryQueue = ConcurrentLinkedQueue<Event>()
    private val isRunning = AtomicBoolean(false)
    /**
     * A caller that loses this race returns at once without waiting, so its events stay queued
     * until a later flush.
     */
    private val isFlushing = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var flushJob: Job? = null
    /**
     * The directory is created on first use, which is the load during construction.
     */
    private val storageDir: File by lazy {
        File(context.filesDir, STORAGE_DIR).also { if (!it.exists()) it.mkdirs() }
    }

    companion object {
        private const val TAG = "EventQueue"
        private const val STORAGE_DIR = "telrizo_events"
        private const val MAX_RETRY_ATTEMPTS = 3
        private const val RETRY_DELAY_MS = 5000L
    }

    /**
     * Loading runs on the constructing thread, so file reads block it.
     */
    init {
        loadPersistedEvents()
    }

    fun start() {
        if (isRunning.getAndSet(true)) {
            Logger.d(TAG, "Queue already running")
            return
        }
        Logger.d(TAG, "Starting event queue")
        // The loop waits a full interval before its first flush; with the default of 30000 ms, the
        // first timed send comes 30 s after start.
        flushJob = scope.launch {
            while (isActive && isRunning.get()) {
                delay(flushIntervalMs)
                flushInternal()
            }
        }
    }

    fun stop() {
        if (!isRunning.getAndSet(false)) return
        Logger.d(TAG, "Stopping event queue")
        flushJob?.cancel()
        // The snapshot is written on the IO scope after stop has already returned.
        scope.launch { persistEvents() }
    }

    suspend fun enqueue(event: Event) {
        // Oldest events are polled until there is room, so with maxQueueSize 1000 and 1000 queued,
        // one is dropped before the offer.
        while (memoryQueue.size >= maxQueueSize) {
            val dropped = memoryQueue.poll()
            if (dropped != null) Logger.w(TAG, "Queue full, dropped oldest event: ${dropped.name}")
        }
        memoryQueue.offer(event)
        Logger.v(TAG, "Enqueued event: ${event.name} (queue size: ${memoryQueue.size})")
        // The flush runs in the caller's coroutine, so enqueue can suspend through every retry
        // delay.
        if (memoryQueue.size >= batchSize) flushInternal()
    }

    suspend fun flush() = flushInternal()

    private suspend fun flushInternal() {
        if (!isFlushing.compareAndSet(false, true)) {
            Logger.v(TAG, "Flush already in progress")
            return
        }
        try {
            if (memoryQueue.isEmpty()) {
                Logger.v(TAG, "Nothing to flush")
                return
            }
            val eventsToSend = mutableListOf<Event>()
            // The count is fixed up front; a null poll only skips that slot, so the batch may be
            // smaller than count.
            val count = minOf(batchSize, memoryQueue.size)
            repeat(count) { eventsToSend.add(memoryQueue.poll() ?: return@repeat) }
            if (eventsToSend.isEmpty()) return

            Logger.d(TAG, "Flushing ${eventsToSend.size} events")

            val eventsPayload = eventsToSend.map { event ->
                mapOf(
                    "id" to event.id,
                    "event" to event.name,
                    "type" to event.type,
                    "timestamp" to event.timestamp,
                    "sessionId" to event.sessionId,
                    "userId" to event.userId,
                    "client_id" to clientId,
                    "properties" to event.properties,
                    "context" to event.context,
                    "platform" to "android"
                )
            }

            // There are up to three attempts, with waits of 5000 ms after the first failure and
            // 10000 ms after the second, so one batch can hold the flush for 15 s plus the send
            // times.
            var attempts = 0
            var success = false
            while (!success && attempts < MAX_RETRY_ATTEMPTS) {
                attempts++
                when (val result = networkClient.sendEvents(eventsPayload)) {
                    is NetworkResult.Success -> {
                        success = true
                        Logger.d(TAG, "Successfully sent ${eventsToSend.size} events")
                        // A snapshot written earlier still holds the sent events, so it is
                        // replaced by what is left, and the next start does not send them again.
                        if (!storageDir.list().isNullOrEmpty()) persistEvents()
                    }
                    is NetworkResult.Error -> {
                        if (result.retryable && attempts < MAX_RETRY_ATTEMPTS) {
                            Logger.w(TAG, "Send failed (attempt $attempts), retrying...")
                            // Linear backoff between retries
                            delay(RETRY_DELAY_MS * attempts)
                        } else {
                            Logger.e(TAG, "Send failed permanently: ${result.message}")
                            // Non-retryable failures also land here. The batch goes to the back,
                            // behind events enqueued meanwhile, so send order changes and the
                            // batch will be tried again on a later flush.
                            eventsToSend.forEach { memoryQueue.offer(it) }
                            persistEvents()
                            break
                        }
                    }
                }
            }
        } finally {
            isFlushing.set(false)
        }
    }

    internal fun persistEvents() {
        // Each snapshot holds the whole queue, so it replaces the files written before it.
        storageDir.listFiles { _, name -> name.endsWith(".json") }?.forEach { it.delete() }
        // Old files are deleted before this check, so an empty queue leaves nothing on disk to
        // reload.
        if (memoryQueue.isEmpty()) return
        try {
            val events = memoryQueue.toList()
            // The load sorts by name, so millisecond timestamps of equal length give write order.
            val file = File(storageDir, "events_${System.currentTimeMillis()}.json")
            file.writeText(gson.toJson(events))
            Logger.d(TAG, "Persisted ${events.size} events to disk")
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to persist events", e)
        }
    }

    private fun loadPersistedEvents() {
        try {
            // Each file is deleted after reading, even when parsing fails, so an unreadable file
            // is dropped rather than tried again.
            storageDir.listFiles { _, name -> name.endsWith(".json") }?.sortedBy { it.name }?.forEach { file ->
                try {
                    val json = file.readText()
                    val events = gson.fromJson(json, Array<Event>::class.java)
                    events?.forEach { memoryQueue.offer(it) }
                    file.delete()
                    Logger.d(TAG, "Loaded ${events?.size ?: 0} persisted events from ${file.name}")
                } catch (e: Exception) {
                    Logger.w(TAG, "Failed to load events from ${file.name}", e)
                    file.delete()
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load persisted events", e)
        }
    }

    /**
     * The count covers only memory, but persisted files were already moved into the queue at
     * construction.
     */
    fun size(): Int = memoryQueue.size
}
