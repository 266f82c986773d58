/*
 * Records timing and outcome statistics for HTTP calls. There are two ways in: an OkHttp
 * interceptor that times each request automatically, and a manual start/end pair that keys pending
 * calls by a generated id. Both paths end in trackApiCall. It skips the SDK's own endpoints,
 * updates shared atomic counters, sends an "api_call" event on a background coroutine and logs the
 * result. getStats derives the success rate and average latency from those counters, and
 * resetStats zeroes them.
 */
package com.telrizo.sdk.performance

import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.tracking.EventTracker
import com.telrizo.sdk.utils.Logger
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network Tracker
 * Tracks API network performance and failures
 */
internal class NetworkTracker(
    private val config: TelrizoConfig,
    private val eventTracker: EventTracker
) {

    /**
     * Every public entry point checks this flag first. Turning it off does not clear calls already
     * waiting in inFlightRequests.
     */
    private val isEnabled = AtomicBoolean(true)
    /**
     * SupervisorJob keeps one failed event-tracking coroutine from cancelling the later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Network metrics
    private val totalRequests = AtomicLong(0)
    private val failedRequests = AtomicLong(0)
    /**
     * Holds the sum of all recorded durations in ms; getStats divides it by totalRequests.
     */
    private val totalResponseTime = AtomicLong(0)

    // Track in-flight requests
    private val inFlightRequests = ConcurrentHashMap<String, Long>()

    companion object {
        private const val TAG = "NetworkTracker"
        // The comparison is strictly greater than, so a call of exactly 3000 ms is logged as
        // verbose, not as slow.
        private const val SLOW_REQUEST_THRESHOLD_MS = 3000L // 3 seconds
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled.set(enabled)
    }

    /**
     * OkHttp interceptor for automatic network tracking
     */
    fun getInterceptor(): Interceptor {
        return NetworkInterceptor()
    }

    /**
     * Track API call start (for manual tracking)
     */
    fun trackApiCallStart(
        url: String,
        method: String,
        headers: Map<String, String>? = null
    ): String {
        // When disabled, the empty id returned here matches no map entry, so the later end call
        // records nothing.
        if (!isEnabled.get()) return ""

        // Adds both wall-clock ms and nanoTime, so two calls to the same URL in the same
        // millisecond still get different ids.
        val requestId = "${url}_${System.currentTimeMillis()}_${System.nanoTime()}"
        inFlightRequests[requestId] = System.currentTimeMillis()

        Logger.v(TAG, "API call started: $method $url")
        return requestId
    }

    /**
     * Track API call end (for manual tracking)
     */
    fun trackApiCallEnd(
        requestId: String,
        url: String,
        method: String,
        statusCode: Int,
        responseSize: Long = 0,
        error: String? = null
    ) {
        if (!isEnabled.get()) return

        // An unknown id, or one already ended, returns here without recording. Because remove
        // takes the entry out, a second end call for the same id has no effect.
        val startTime = inFlightRequests.remove(requestId) ?: return
        val duration = System.currentTimeMillis() - startTime

        trackApiCall(
            url = url,
            method = method,
            statusCode = statusCode,
            durationMs = duration,
            responseSize = responseSize,
            error = error
        )
    }

    /**
     * Track API call completion
     */
    internal fun trackApiCall(
        url: String,
        method: String,
        statusCode: Int,
        durationMs: Long,
        requestSize: Long = 0,
        responseSize: Long = 0,
        error: String? = null
    ) {
        if (!isEnabled.get()) return

        // Skip SDK's own API calls
        if (url.contains("telrizo") || url.contains(config.apiEndpoint)) {
            return
        }

        totalRequests.incrementAndGet()
        totalResponseTime.addAndGet(durationMs)

        // A status of 400 or above counts as failure, for example 404 or 503. A thrown-connection
        // call (status 0 with an error) also counts, but 302 counts as success.
        val isFailure = error != null || statusCode >= 400

        if (isFailure) {
            failedRequests.incrementAndGet()
        }

        // Track as event
        scope.launch {
            eventTracker.track("api_call", mapOf(
                "url" to url,
                "method" to method.uppercase(),
                "status" to statusCode,
                "duration" to durationMs,
                "success" to !isFailure,
                "error" to error
            ))
        }

        // Log failures and slow calls as warnings, the rest as verbose
        when {
            // Failure is checked first, so a failed call that also took 5000 ms is logged only as
            // a failure.
            isFailure -> {
                Logger.w(TAG, "API call failed: $method $url -> $statusCode (${durationMs}ms)")
            }
            durationMs > SLOW_REQUEST_THRESHOLD_MS -> {
                Logger.w(TAG, "Slow API call: $method $url -> ${durationMs}ms")
            }
            else -> {
                Logger.v(TAG, "API call: $method $url -> $statusCode (${durationMs}ms)")
            }
        }
    }

    /**
     * Inner OkHttp interceptor class
     */
    private inner class NetworkInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            // When disabled, the request passes through untimed.
            if (!isEnabled.get()) {
                return chain.proceed(chain.request())
            }

            val request = chain.request()
            val url = request.url.toString()
            val method = request.method

            // Skip SDK's own requests
            if (url.contains("telrizo") || url.contains(config.apiEndpoint)) {
                return chain.proceed(request)
            }

            val startTime = System.currentTimeMillis()
            val requestSize = request.body?.contentLength() ?: 0L

            // Only IOException is recorded, and it is rethrown so the caller still sees it. Other
            // exceptions propagate without being tracked.
            return try {
                val response = chain.proceed(request)
                val endTime = System.currentTimeMillis()
                val responseSize = response.body?.contentLength() ?: 0L

                trackApiCall(
                    url = url,
                    method = method,
                    statusCode = response.code,
                    durationMs = endTime - startTime,
                    requestSize = requestSize,
                    responseSize = responseSize
                )

                response
            } catch (e: IOException) {
                val endTime = System.currentTimeMillis()

                trackApiCall(
                    url = url,
                    method = method,
                    statusCode = 0, // Connection failed
                    durationMs = endTime - startTime,
                    requestSize = requestSize,
                    responseSize = 0,
                    error = e.message ?: e.javaClass.simpleName
                )

                throw e
            }
        }
    }

    /**
     * Get network statistics
     */
    fun getStats(): NetworkStats {
        val total = totalRequests.get()
        val failed = failedRequests.get()
        val totalTime = totalResponseTime.get()

        return NetworkStats(
            totalRequests = total,
            failedRequests = failed,
            successRate = if (total > 0) ((total - failed).toFloat() / total) * 100 else 100f,
            averageResponseTimeMs = if (total > 0) totalTime / total else 0L
        )
    }

    /**
     * Reset statistics
     */
    fun resetStats() {
        // The three counters are set one after another, not as one atomic step. Pending manual
        // calls survive the reset and are counted when they end.
        totalRequests.set(0)
        failedRequests.set(0)
        totalResponseTime.set(0)
    }

    data class NetworkStats(
        val totalRequests: Long,
        val failedRequests: Long,
        val successRate: Float,
        val averageResponseTimeMs: Long
    )
}
