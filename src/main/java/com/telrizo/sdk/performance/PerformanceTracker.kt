/*
 * Reports each activity's load time as a "screen_load" event. The created callback stores a
 * wall-clock time per activity instance. The first resume removes that time and sends the elapsed
 * milliseconds through EventTracker on a background coroutine. The destroyed callback drops the
 * entry of an activity that never resumed. start() and stop() register and unregister these
 * callbacks once each, and stop() clears pending creation times. Exclusion is checked only at
 * creation, so an excluded activity never gets an entry and never reports.
 */
package com.telrizo.sdk.performance

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.tracking.EventTracker
import com.telrizo.sdk.utils.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Measures screen load time, from an activity's creation to its first resume, and reports it as a
 * "screen_load" event.
 */
internal class PerformanceTracker(
    private val application: Application,
    private val config: TelrizoConfig,
    private val eventTracker: EventTracker
) {
    /**
     * Makes start() idempotent, and makes stop() do nothing unless tracking was started.
     */
    private val isStarted = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Creation time per activity instance, keyed by identity; removed at the first resume.
    private val createTimes = ConcurrentHashMap<Int, Long>()

    fun start() {
        if (isStarted.getAndSet(true)) {
            Logger.d(TAG, "Performance tracking already started")
            return
        }
        Logger.d(TAG, "Starting performance tracking")
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    fun stop() {
        if (!isStarted.getAndSet(false)) return
        Logger.d(TAG, "Stopping performance tracking")
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        createTimes.clear()
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (config.isExcludedActivity(activity)) return
            // An activity created before start() has no entry, so its first resume reports
            // nothing.
            createTimes[System.identityHashCode(activity)] = System.currentTimeMillis()
        }

        override fun onActivityResumed(activity: Activity) {
            // Only the first resume after creation has an entry; later resumes report nothing.
            val createdAt = createTimes.remove(System.identityHashCode(activity)) ?: return
            // Example: created at 5000 ms and first resumed at 5180 ms gives duration_ms 180.
            val duration = System.currentTimeMillis() - createdAt

            // Runs on Dispatchers.Default so the lifecycle callback returns at once. Under the
            // SupervisorJob, one failing track does not cancel the others.
            scope.launch {
                eventTracker.track("screen_load", mapOf(
                    "activity_class" to activity.javaClass.name,
                    "duration_ms" to duration
                ))
            }
            Logger.d(TAG, "Screen load: ${activity.javaClass.simpleName} ${duration}ms")
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Removes the entry of an activity destroyed before any resume, so its time does not
            // stay in the map.
            createTimes.remove(System.identityHashCode(activity))
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    companion object {
        private const val TAG = "PerformanceTracker"
    }
}
