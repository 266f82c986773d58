package com.telrizo.sdk.core

import android.app.Activity

/**
 * Configuration for the Telrizo SDK.
 *
 * Use the Builder pattern to create a configuration:
 * ```
 * val config = TelrizoConfig.Builder("your-project-key")
 *     .enableEngagementTracking(true)
 *     .enablePerformanceTracking(true)
 *     .build()
 * ```
 *
 * @property projectKey Your unique project identifier
 * @property clientId The client identifier (defaults to the project key)
 * @property apiEndpoint The Telrizo API endpoint URL
 * @property enableAutoTracking Enable automatic lifecycle tracking
 * @property enableEngagementTracking Enable user engagement tracking
 * @property enablePerformanceTracking Enable performance metrics
 * @property enableNetworkTracking Enable network request tracking
 * @property enableErrorTracking Enable crash and error tracking
 * @property enableScreenshotOnCrash Capture screenshot when crash occurs
 * @property sessionTimeoutMinutes Session timeout in minutes
 * @property eventBatchSize Maximum events to batch before sending
 * @property eventFlushIntervalMs Interval in ms to automatically flush events
 * @property maxEventsInQueue Maximum events to keep in offline queue
 * @property enableDebugLogging Enable verbose debug logging
 * @property sampleRate Sampling rate for events (0.0 to 1.0)
 * @property errorSampleRate Sampling rate for error events (0.0 to 1.0)
 */
data class TelrizoConfig(
    val projectKey: String,
    val clientId: String,
    val apiEndpoint: String,
    val enableAutoTracking: Boolean,
    val enableEngagementTracking: Boolean,
    val enablePerformanceTracking: Boolean,
    val enableNetworkTracking: Boolean,
    val enableErrorTracking: Boolean,
    val enableScreenshotOnCrash: Boolean,
    val sessionTimeoutMinutes: Int,
    val eventBatchSize: Int,
    val eventFlushIntervalMs: Long,
    val maxEventsInQueue: Int,
    val enableDebugLogging: Boolean,
    val sampleRate: Float,
    val errorSampleRate: Float,
    val excludedActivities: Set<String>,
    val excludedViewIds: Set<Int>,
    val maskViewIds: Set<Int>
) {
    /** Whether the tracked screens skip [activity]. */
    internal fun isExcludedActivity(activity: Activity): Boolean {
        // Matches either the fully qualified class name or the simple name.
        return excludedActivities.contains(activity.javaClass.name) ||
               excludedActivities.contains(activity.javaClass.simpleName)
    }

    /**
     * Every setter returns the same Builder, so calls can be chained. A blank project key is
     * reported only when build() runs.
     */
    class Builder(private val projectKey: String) {
        /**
         * This defaults to the project key given to the Builder. It changes only when clientId()
         * is called.
         */
        private var clientId: String = projectKey
        private var apiEndpoint: String = "https://webhook-proxy.example"
        private var enableAutoTracking: Boolean = true
        private var enableEngagementTracking: Boolean = true
        private var enablePerformanceTracking: Boolean = true
        private var enableNetworkTracking: Boolean = true
        private var enableErrorTracking: Boolean = true
        private var enableScreenshotOnCrash: Boolean = true
        private var sessionTimeoutMinutes: Int = 30
        private var eventBatchSize: Int = 20
        private var eventFlushIntervalMs: Long = 30_000L // 30 seconds
        private var maxEventsInQueue: Int = 1000
        private var enableDebugLogging: Boolean = false
        private var sampleRate: Float = 1.0f
        private var errorSampleRate: Float = 1.0f
        private var excludedActivities: Set<String> = emptySet()
        private var excludedViewIds: Set<Int> = emptySet()
        private var maskViewIds: Set<Int> = emptySet()

        /**
         * Set the client identifier.
         */
        fun clientId(clientId: String) = apply {
            this.clientId = clientId
        }

        /**
         * Set the Telrizo API endpoint.
         */
        fun apiEndpoint(endpoint: String) = apply {
            this.apiEndpoint = endpoint.trimEnd('/')
        }

        /**
         * Enable or disable automatic lifecycle tracking.
         */
        fun enableAutoTracking(enable: Boolean) = apply {
            this.enableAutoTracking = enable
        }

        /**
         * Enable or disable engagement tracking.
         */
        fun enableEngagementTracking(enable: Boolean) = apply {
            this.enableEngagementTracking = enable
        }

        /**
         * Enable or disable performance tracking.
         */
        fun enablePerformanceTracking(enable: Boolean) = apply {
            this.enablePerformanceTracking = enable
        }

        /**
         * Enable or disable network request tracking.
         */
        fun enableNetworkTracking(enable: Boolean) = apply {
            this.enableNetworkTracking = enable
        }

        /**
         * Enable or disable error and crash tracking.
         */
        fun enableErrorTracking(enable: Boolean) = apply {
            this.enableErrorTracking = enable
        }

        /**
         * Enable or disable screenshot capture on crash.
         */
        fun enableScreenshotOnCrash(enable: Boolean) = apply {
            this.enableScreenshotOnCrash = enable
        }

        /**
         * Set the session timeout in minutes.
         * A new session starts after this period of inactivity.
         * Default: 30 minutes
         */
        fun sessionTimeoutMinutes(minutes: Int) = apply {
            // Out-of-range values are clamped, not rejected: 0 becomes 1 and 2000 becomes 1440.
            // The caller gets no error.
            this.sessionTimeoutMinutes = minutes.coerceIn(1, 1440) // 1 min to 24 hours
        }

        /**
         * Set the number of events to batch before sending.
         * Default: 20
         */
        fun eventBatchSize(size: Int) = apply {
            // The value is clamped, so 0 becomes 1 and 500 becomes 100. A batch is never empty or
            // larger than 100.
            this.eventBatchSize = size.coerceIn(1, 100)
        }

        /**
         * Set the interval for automatic event flushing in milliseconds.
         * Default: 30000 (30 seconds)
         */
        fun eventFlushIntervalMs(intervalMs: Long) = apply {
            // The value is clamped to the range, so 1_000 becomes 5_000 and 600_000 becomes
            // 300_000.
            this.eventFlushIntervalMs = intervalMs.coerceIn(5_000L, 300_000L) // 5s to 5min
        }

        /**
         * Set the maximum number of events to keep in the offline queue.
         * Default: 1000
         */
        fun maxEventsInQueue(max: Int) = apply {
            // The value is clamped, so 50 becomes 100 and 50_000 becomes 10_000.
            this.maxEventsInQueue = max.coerceIn(100, 10_000)
        }

        /**
         * Enable verbose debug logging.
         */
        fun enableDebugLogging(enable: Boolean) = apply {
            this.enableDebugLogging = enable
        }

        /**
         * Set the sampling rate for events (0.0 to 1.0).
         * Default: 1.0 (100%)
         */
        fun sampleRate(rate: Float) = apply {
            // The value is clamped, so -0.5 becomes 0.0 and 1.5 becomes 1.0.
            this.sampleRate = rate.coerceIn(0f, 1f)
        }

        /**
         * Set the sampling rate for error events (0.0 to 1.0).
         * Default: 1.0 (100%)
         */
        fun errorSampleRate(rate: Float) = apply {
            // This is clamped the same way as sampleRate, and it is kept separately so error
            // events can be sampled at their own rate.
            this.errorSampleRate = rate.coerceIn(0f, 1f)
        }

        /**
         * Exclude specific activity class names from tracking.
         */
        fun excludeActivities(vararg activityNames: String) = apply {
            // This replaces any earlier list instead of adding to it, so only the last call
            // counts. Duplicate names collapse, and calling with no arguments clears the
            // exclusions.
            this.excludedActivities = activityNames.toSet()
        }

        /**
         * Exclude specific view IDs from engagement tracking.
         */
        fun excludeViewIds(vararg viewIds: Int) = apply {
            // This replaces the previous set as well. Calling it with no arguments clears the
            // exclusions.
            this.excludedViewIds = viewIds.toSet()
        }

        /**
         * Set the view IDs to mask.
         */
        fun maskViewIds(vararg viewIds: Int) = apply {
            // This replaces the previous set as well. Calling it with no arguments clears the mask
            // list.
            this.maskViewIds = viewIds.toSet()
        }

        /**
         * Build the configuration with validation.
         */
        fun build(): TelrizoConfig {
            // Only the project key is checked here, and a blank key throws
            // IllegalArgumentException. Numeric fields need no check because their setters clamp
            // them and their defaults are already in range.
            require(projectKey.isNotBlank()) { "Project key cannot be blank" }

            return TelrizoConfig(
                projectKey = projectKey,
                clientId = clientId,
                apiEndpoint = apiEndpoint,
                enableAutoTracking = enableAutoTracking,
                enableEngagementTracking = enableEngagementTracking,
                enablePerformanceTracking = enablePerformanceTracking,
                enableNetworkTracking = enableNetworkTracking,
                enableErrorTracking = enableErrorTracking,
                enableScreenshotOnCrash = enableScreenshotOnCrash,
                sessionTimeoutMinutes = sessionTimeoutMinutes,
                eventBatchSize = eventBatchSize,
                eventFlushIntervalMs = eventFlushIntervalMs,
                maxEventsInQueue = maxEventsInQueue,
                enableDebugLogging = enableDebugLogging,
                sampleRate = sampleRate,
                errorSampleRate = errorSampleRate,
                excludedActivities = excludedActivities,
                excludedViewIds = excludedViewIds,
                maskViewIds = maskViewIds
            )
        }
    }

    companion object {
        /**
         * Create a configuration with default settings.
         */
        fun minimal(projectKey: String): TelrizoConfig {
            // This uses every Builder default, and like build() it throws on a blank project key.
            return Builder(projectKey).build()
        }
    }
}
