package com.telrizo.sdk.auto

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.tracking.EventTracker
import com.telrizo.sdk.utils.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Auto-tracking system that automatically captures user interactions.
 * 
 * This tracker automatically:
 * - Detects screen changes
 * - Attaches click/interaction listeners to interactive views
 * - Generates unique fingerprints for each view
 */
internal class AutoTracker(
    private val application: Application,
    private val config: TelrizoConfig,
    private val eventTracker: EventTracker
) {
    private val isStarted = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mainHandler = Handler(Looper.getMainLooper())

    private val trackedViews = ConcurrentHashMap<Int, String>()
    private var currentActivityRef: WeakReference<Activity>? = null
    private var lastLayoutScanTime = 0L
    private var pendingLayoutScan: Runnable? = null
    
    // MARK: - Public API
    
    /**
     * Starts auto-tracking.
     */
    fun start() {
        // getAndSet makes start race-free: only the first call since the last stop registers the
        // lifecycle callbacks, so they are never registered twice.
        if (isStarted.getAndSet(true)) {
            Logger.d(TAG, "Auto-tracking already started")
            return
        }
        
        Logger.d(TAG, "Starting auto-tracking")
        
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }
    
    /**
     * Stops auto-tracking.
     */
    fun stop() {
        // Only a started tracker unregisters. Views already wired keep their listeners and stay
        // in trackedViews: they report nothing while stopped, and a later start does not wire
        // them a second time.
        if (!isStarted.getAndSet(false)) return
        
        Logger.d(TAG, "Stopping auto-tracking")
        
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }
    
    // MARK: - Lifecycle Callbacks

    /** Activity-lifecycle hooks that drive screen tracking + view scanning. */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {

        // The layout listener is installed once, at creation, before the activity is current. The
        // listener itself ignores passes until this activity is the resumed one.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (config.isExcludedActivity(activity)) return
            setupLayoutListener(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            if (config.isExcludedActivity(activity)) return
            
            // Set before scanning so that the layout listener starts reacting to this activity.
            currentActivityRef = WeakReference(activity)
            
            // Track screen view
            trackScreenView(activity)
            
            // Scan for interactive views
            scanViewHierarchy(activity)
        }
        
        override fun onActivityPaused(activity: Activity) {
            // Clear only if the paused activity is still the current one, so a reference already
            // set by another activity's resume is kept. While this is null, every layout listener
            // ignores changes, and a trailing scan still pending is dropped; the next resume scans.
            if (currentActivityRef?.get() == activity) {
                currentActivityRef = null
                pendingLayoutScan?.let { mainHandler.removeCallbacks(it) }
            }
        }
        
        override fun onActivityDestroyed(activity: Activity) {
            cleanupTrackedViews(activity)
        }
        
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
    
    // MARK: - Screen Tracking
    
    private fun trackScreenView(activity: Activity) {
        // Every "Activity" substring is removed, not only a suffix. An underscore goes only
        // between a lowercase and an uppercase letter. For example, "UserProfileActivity" gives
        // "UserProfile", then "User_Profile", then "user_profile", and "HTMLViewer" gives
        // "htmlviewer".
        val screenName = activity.javaClass.simpleName
            .replace("Activity", "")
            .replace("([a-z])([A-Z])".toRegex(), "$1_$2")
            .lowercase()
        
        // Reporting runs off the main thread. With SupervisorJob, one failing event does not
        // cancel the scope for later ones.
        scope.launch {
            eventTracker.trackScreen(screenName, mapOf(
                "activity_class" to activity.javaClass.name
            ))
        }
        
        Logger.d(TAG, "Screen view: $screenName")
    }

    /**
     * Watches for view-tree changes (debounced) and triggers a re-scan of the current activity.
     *
     * @param activity Activity whose root view's `GlobalLayoutListener` is registered here.
     */
    private fun setupLayoutListener(activity: Activity) {
        activity.window.decorView.rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout passes are ignored while stopped or while this activity is not the resumed one.
                if (!isStarted.get() || currentActivityRef?.get() != activity) return
                
                val now = System.currentTimeMillis()
                // Debounce: within 300 ms of the last immediate scan, any pending scan is replaced
                // by one scheduled 300 ms later, so a burst collapses into one trailing scan. For
                // example, with a scan at t=0 and layouts at 100 and 250, one more scan runs at
                // 550. The trailing scan does not move lastLayoutScanTime.
                if (now - lastLayoutScanTime < LAYOUT_DEBOUNCE_MS) {
                    pendingLayoutScan?.let { mainHandler.removeCallbacks(it) }
                    pendingLayoutScan = Runnable { scanViewHierarchy(activity) }
                    mainHandler.postDelayed(pendingLayoutScan!!, LAYOUT_DEBOUNCE_MS)
                    return
                }
                
                // Only immediate scans start a new debounce window.
                lastLayoutScanTime = now
                scanViewHierarchy(activity)
            }
        })
    }
    
    // MARK: - View Scanning
    
    /**
     * Walks the root view of [activity] and installs tracking listeners on every interactive
     * view it finds.
     *
     * @param activity Activity whose root view hierarchy to scan.
     */
    private fun scanViewHierarchy(activity: Activity) {
        // Called from lifecycle callbacks, the layout listener and main-handler posts, so the
        // hierarchy is always read on the main thread.
        val rootView = activity.window.decorView.rootView
        val interactiveViews = mutableListOf<View>()
        
        findInteractiveViews(rootView, interactiveViews)
        
        Logger.v(TAG, "Found ${interactiveViews.size} interactive views")
        
        interactiveViews.forEach { view ->
            attachTrackingListener(view)
        }
    }
    
    /**
     * Recursively collects interactive views from [view]'s subtree into [result].
     *
     * @param view Root view (or any subtree root) to traverse.
     * @param result Output list that interactive views are appended to. Excluded view IDs are skipped.
     */
    private fun findInteractiveViews(view: View, result: MutableList<View>) {
        // An excluded id skips the whole subtree, not just this view.
        if (config.excludedViewIds.contains(view.id)) return
        
        if (isInteractiveView(view)) {
            result.add(view)
        }
        
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findInteractiveViews(view.getChildAt(i), result)
            }
        }
    }
    
    /**
     * Whether [view] should be tracked: Button/ImageButton/CheckBox/RadioButton/Switch/
     * ToggleButton/EditText/Spinner/SeekBar/RatingBar always; RecyclerView/ListView never;
     * otherwise tracks clickable, long-clickable, or already-click-listened views.
     *
     * @param view Candidate view to classify.
     */
    private fun isInteractiveView(view: View): Boolean {
        // Hidden or not-yet-measured views are skipped. A later layout-triggered scan can pick
        // them up once they are laid out.
        if (view.visibility != View.VISIBLE) return false
        if (view.width <= 0 || view.height <= 0) return false
        
        // Order matters. Known widget types are accepted first. Lists are rejected before the
        // clickable checks, since a list container is often clickable itself. Its children are
        // still walked by findInteractiveViews.
        return when {
            view is Button -> true
            view is ImageButton -> true
            view is CheckBox -> true
            view is RadioButton -> true
            view is Switch -> true
            view is ToggleButton -> true
            view is EditText -> true
            view is Spinner -> true
            view is SeekBar -> true
            view is RatingBar -> true
            view is RecyclerView -> false
            view is ListView -> false
            view.isClickable -> true
            view.isLongClickable -> true
            hasClickListener(view) -> true
            else -> false
        }
    }
    
    /**
     * Reflectively checks whether [view] already has a click listener set; any reflection
     * failure counts as no listener.
     */
    private fun hasClickListener(view: View): Boolean {
        return try {
            // These are private framework fields. A missing field or blocked access throws and is
            // reported as no listener.
            val field = View::class.java.getDeclaredField("mListenerInfo")
            field.isAccessible = true
            // A null ListenerInfo means no listener of any kind was ever set on the view.
            val listenerInfo = field.get(view) ?: return false

            val clickListenerField = listenerInfo.javaClass.getDeclaredField("mOnClickListener")
            clickListenerField.isAccessible = true
            clickListenerField.get(listenerInfo) != null
        } catch (e: Exception) {
            false
        }
    }
    
    // MARK: - Click Listener Attachment
    
    /**
     * Wires appropriate analytics listeners onto a tracked view based on its runtime type.
     * Generates and caches a stable [ViewFingerprint] keyed by view identity hash so the
     * same view never gets double-wired.
     *
     * @param view Newly discovered interactive view to attach listeners to.
     */
    private fun attachTrackingListener(view: View) {
        // Keyed by identity, not equals. Two views with the same identity hash are treated as one.
        val viewHash = System.identityHashCode(view)
        if (trackedViews.containsKey(viewHash)) return
        
        // Generate and store fingerprint
        val fingerprint = ViewFingerprint.generate(view)
        // Recorded before wiring, so re-scans from resume or layout skip this view.
        trackedViews[viewHash] = fingerprint
        
        // Wrap existing click listener or set new one. An AdapterView refuses click listeners, so
        // it only gets its item-selected listener below.
        if (view !is AdapterView<*>) wrapClickListener(view, fingerprint)
        
        // Track other interaction types
        when (view) {
            is CompoundButton -> attachCompoundButtonListener(view, fingerprint)
            is EditText -> attachEditTextListener(view, fingerprint)
            is SeekBar -> attachSeekBarListener(view, fingerprint)
            is Spinner -> attachSpinnerListener(view, fingerprint)
        }
    }
    
    /**
     * Reflectively wraps the view's existing [View.OnClickListener] (if any) so the SDK's
     * tracker fires before delegating to the host app's listener. Includes a hacky-but-working
     * fallback path that simply replaces the click listener when reflection fails.
     *
     * @param view Target view whose click listener should be intercepted.
     * @param fingerprint Stable identifier used to attribute the resulting click event.
     */
    private fun wrapClickListener(view: View, fingerprint: String) {
        // The existing listener is captured once, here. setOnClickListener also marks the view
        // clickable. If the app later sets its own listener, it replaces this wrapper.
        try {
            // Get existing click listener via reflection
            val field = View::class.java.getDeclaredField("mListenerInfo")
            field.isAccessible = true
            val listenerInfo = field.get(view)
            var existingListener: View.OnClickListener? = null
            
            // With no ListenerInfo, the wrapper only tracks and has nothing to delegate to.
            if (listenerInfo != null) {
                val clickListenerField = listenerInfo.javaClass.getDeclaredField("mOnClickListener")
                clickListenerField.isAccessible = true
                existingListener = clickListenerField.get(listenerInfo) as? View.OnClickListener
            }
            
            // Set new listener that wraps existing
            view.setOnClickListener { v ->
                // Track the click
                trackViewClick(v, fingerprint)
                
                // Call original listener if exists
                existingListener?.onClick(v)
            }
        } catch (e: Exception) {
            Logger.v(TAG, "Could not wrap click listener, using fallback")
            view.setOnClickListener { v ->
                trackViewClick(v, fingerprint)
            }
        }
    }
    
    private fun attachCompoundButtonListener(view: CompoundButton, fingerprint: String) {
        // The host's checked-change listener is read reflectively. On failure it is null and the
        // replacement only tracks.
        val existingListener = try {
            val field = CompoundButton::class.java.getDeclaredField("mOnCheckedChangeListener")
            field.isAccessible = true
            field.get(view) as? CompoundButton.OnCheckedChangeListener
        } catch (e: Exception) { null }
        
        // Tracking fires before the host listener. It also fires for setChecked calls made from
        // code, not only for taps.
        view.setOnCheckedChangeListener { buttonView, isChecked ->
            trackViewChange(buttonView, fingerprint, mapOf("is_checked" to isChecked))
            existingListener?.onCheckedChanged(buttonView, isChecked)
        }
    }
    
    private fun attachEditTextListener(view: EditText, fingerprint: String) {
        val existingListener = view.onFocusChangeListener
        // Gaining focus is reported as a focus event and losing it as a blur event, then the
        // host's focus listener runs.
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                trackViewFocus(v, fingerprint)
            } else {
                trackViewBlur(v, fingerprint)
            }
            existingListener?.onFocusChange(v, hasFocus)
        }
    }
    
    private fun attachSeekBarListener(view: SeekBar, fingerprint: String) {
        // The host's change listener is read reflectively, as for compound buttons, and every
        // callback is passed on to it.
        val existingListener = try {
            val field = SeekBar::class.java.getDeclaredField("mOnSeekBarChangeListener")
            field.isAccessible = true
            field.get(view) as? SeekBar.OnSeekBarChangeListener
        } catch (e: Exception) { null }
        
        view.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are reported; progress set from code is ignored.
                if (fromUser) {
                    trackViewChange(seekBar, fingerprint, mapOf(
                        "progress" to progress,
                        "max" to seekBar.max
                    ))
                }
                existingListener?.onProgressChanged(seekBar, progress, fromUser)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) { existingListener?.onStartTrackingTouch(seekBar) }
            override fun onStopTrackingTouch(seekBar: SeekBar) { existingListener?.onStopTrackingTouch(seekBar) }
        })
    }
    
    private fun attachSpinnerListener(view: Spinner, fingerprint: String) {
        // The host's selection listener still runs after tracking.
        val existingListener = view.onItemSelectedListener
        view.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // The spinner itself is the source, not the row view v, which may be null. The
                // item text is capped at 50 chars and is null when there is no parent or item.
                trackViewChange(view, fingerprint, mapOf(
                    "selected_position" to position,
                    "selected_item" to parent?.getItemAtPosition(position)?.toString()?.take(50)
                ))
                existingListener?.onItemSelected(parent, v, position, id)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { existingListener?.onNothingSelected(parent) }
        }
    }
    
    // MARK: - Event Tracking
    
    private fun trackViewClick(view: View, fingerprint: String) {
        // Listeners wired before a stop stay on their views, so each report checks the state.
        if (!isStarted.get()) return
        // View info is read on the main thread before the coroutine starts, since view state must
        // not be read from Default.
        val viewInfo = ViewFingerprint.getViewInfo(view)
        val eventName = generateEventName(view, "click")
        
        scope.launch {
            eventTracker.trackAuto(eventName, fingerprint, viewInfo)
        }
        
        // Only the first 8 chars of the fingerprint are logged.
        Logger.v(TAG, "Click tracked: $eventName (fp: ${fingerprint.take(8)})")
    }
    
    private fun trackViewChange(view: View, fingerprint: String, properties: Map<String, Any?>) {
        if (!isStarted.get()) return
        // The map is copied so the change properties can be added. A property with the same key as
        // a view-info entry overwrites it.
        val viewInfo: MutableMap<String, Any?> = ViewFingerprint.getViewInfo(view).toMutableMap()
        viewInfo.putAll(properties)
        val eventName = generateEventName(view, "change")
        
        scope.launch {
            eventTracker.trackAuto(eventName, fingerprint, viewInfo)
        }
    }
    
    private fun trackViewFocus(view: View, fingerprint: String) {
        if (!isStarted.get()) return
        val viewInfo = ViewFingerprint.getViewInfo(view)
        val eventName = generateEventName(view, "focus")
        
        scope.launch {
            eventTracker.trackAuto(eventName, fingerprint, viewInfo)
        }
    }
    
    private fun trackViewBlur(view: View, fingerprint: String) {
        if (!isStarted.get()) return
        val viewInfo = ViewFingerprint.getViewInfo(view)
        val eventName = generateEventName(view, "blur")
        
        scope.launch {
            eventTracker.trackAuto(eventName, fingerprint, viewInfo)
        }
    }
    
    /**
     * Picks the best available identifier for naming the event
     * (resource entry name → contentDescription → view type) and composes
     * `<identifier>_<action>`.
     *
     * @param view Source view.
     * @param action Action verb to append (`click`, `change`, `focus`, `blur`).
     */
    private fun generateEventName(view: View, action: String): String {
        // Example: entry "submit_Button" becomes "submit button", then ["submit","Button"], then
        // "submit_button". A failed resource lookup yields null, and the next identifier is used.
        val viewId = try {
            if (view.id != View.NO_ID) {
                view.resources.getResourceEntryName(view.id)
                    .replace("_", " ")
                    .split(" ")
                    .joinToString("_") { it.lowercase() }
            } else null
        } catch (e: Exception) { null }
        
        // Capped at 30 chars, with spaces turned into underscores. For example, "Close dialog"
        // gives "close_dialog".
        val viewDesc = view.contentDescription?.toString()?.take(30)?.replace(" ", "_")?.lowercase()
        
        val viewType = when (view) {
            is CheckBox -> "checkbox"
            is RadioButton -> "radio"
            is Switch -> "switch"
            is Button -> "button"
            is ImageButton -> "icon"
            is EditText -> "input"
            is Spinner -> "dropdown"
            else -> "element"
        }
        
        // Precedence is id, then description, then type. For example, a view with no id and
        // description "Close" gives "close_click".
        val identifier = viewId ?: viewDesc ?: viewType
        return "${identifier}_$action"
    }
    
    // MARK: - Cleanup
    
    /**
     * Called when [activity] is destroyed. Currently evicts nothing: every entry in
     * `trackedViews` is kept.
     *
     * @param activity Activity that was destroyed.
     */
    private fun cleanupTrackedViews(activity: Activity) {
        trackedViews.entries.removeIf { (_, _) ->
            // No entry is removed yet
            false
        }
    }
    
    companion object {
        private const val TAG = "AutoTracker"
        /**
         * Used both as the debounce window and as the delay of the trailing scan.
         */
        private const val LAYOUT_DEBOUNCE_MS = 300L
    }
}
