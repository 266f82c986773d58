/*
 * Reports how long each activity stays in the foreground. start() registers one set of lifecycle
 * callbacks on the application. The resume callback stores a wall-clock time for each activity
 * instance in resumeTimes. The pause callback removes that time, computes the elapsed milliseconds
 * and passes a "screen_engagement" event to EventTracker on a background coroutine. stop()
 * unregisters the callbacks and drops pending times, so a pause after stop reports nothing. Each
 * resume-to-pause visit of a non-excluded activity yields one event.
 */
package com.telrizo.sdk.engagement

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
 * Measures the time spent on each screen, from an activity's resume to its pause, and reports it
 * as a "screen_engagement" event.
 */
internal class EngagementTracker(
    private val application: Application,
    private val config: TelrizoConfig,
    private val eventTracker: EventTracker
) {
    /**
     * Lets callbacks be registered at most once: getAndSet turns a second start() into a no-op,
     * and makes stop() return early when not started.
     */
    private val isStarted = AtomicBoolean(false)
    /**
     * With a SupervisorJob, one failing track coroutine does not cancel the others launched in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Resume time per activity instance, keyed by identity.
    private val resumeTimes = ConcurrentHashMap<Int, Long>()

    fun start() {
        if (isStarted.getAndSet(true)) {
            Logger.d(TAG, "Engagement tracking already started")
            return
        }
        Logger.d(TAG, "Starting engagement tracking")
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    fun stop() {
        if (!isStarted.getAndSet(false)) return
        Logger.d(TAG, "Stopping engagement tracking")
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        resumeTimes.clear()
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            if (config.isExcludedActivity(activity)) return
            // Keyed by System.identityHashCode, so the map holds no reference to the activity. A
            // second resume before a pause overwrites the earlier time.
            resumeTimes[System.identityHashCode(activity)] = System.currentTimeMillis()
        }

        override fun onActivityPaused(activity: Activity) {
            // An activity resumed before start() has no entry and is not reported.
            val resumedAt = resumeTimes.remove(System.identityHashCode(activity)) ?: return
            // Example: resumed at 1000 ms and paused at 1250 ms gives duration_ms 250.
            val duration = System.currentTimeMillis() - resumedAt

            // The duration is fixed before launch, so any delay in running the coroutine does not
            // lengthen it. The callback returns without waiting for the track call.
            scope.launch {
                eventTracker.track("screen_engagement", mapOf(
                    "activity_class" to activity.javaClass.name,
                    "duration_ms" to duration
                ))
            }
            Logger.d(TAG, "Engagement: ${activity.javaClass.simpleName} ${duration}ms")
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        private const val TAG = "EngagementTracker"
    }
}
