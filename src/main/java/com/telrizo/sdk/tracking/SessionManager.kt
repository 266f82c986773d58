package com.telrizo.sdk.tracking

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.telrizo.sdk.utils.Logger
import java.util.UUID

/**
 * Manages user sessions
 * A session represents a continuous period of user activity
 */
class SessionManager(
    context: Context,
    private val timeoutMinutes: Int,
    private val onSessionStart: (sessionId: String) -> Unit
) : DefaultLifecycleObserver {

    companion object {
        private const val TAG = "SessionManager"
        private const val PREFS_NAME = "telrizo_session"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_SESSION_START = "session_start"
        private const val KEY_LAST_ACTIVE = "last_active"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Volatile so ids written on the main thread are seen by readers on other threads, such as
     * event creation.
     */
    @Volatile
    var sessionId: String = ""
        private set

    @Volatile
    var sessionStartTime: Long = 0L
        private set

    @Volatile
    private var lastActiveTime: Long = 0L

    @Volatile
    private var isInForeground: Boolean = false

    /**
     * addObserver replays the current lifecycle state, so the session is restored first: if the
     * app is already started, onStart then continues the stored session unless it timed out.
     */
    init {
        // Restore session from preferences
        restoreSession()

        // Register for lifecycle events
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    private fun restoreSession() {
        // An empty id marks no session and forces a new one on the next start check.
        sessionId = prefs.getString(KEY_SESSION_ID, "") ?: ""
        sessionStartTime = prefs.getLong(KEY_SESSION_START, 0L)
        lastActiveTime = prefs.getLong(KEY_LAST_ACTIVE, 0L)

        Logger.d(TAG, "Restored session: $sessionId, lastActive: $lastActiveTime")
    }

    /**
     * Start or continue a session
     */
    fun startSession() {
        val now = System.currentTimeMillis()

        if (shouldStartNewSession(now)) {
            createNewSession(now)
        } else {
            // Continue existing session
            updateLastActiveTime(now)
        }
    }

    /**
     * Force start a new session
     */
    fun startNewSession() {
        createNewSession(System.currentTimeMillis())
    }

    private fun shouldStartNewSession(now: Long): Boolean {
        // No existing session
        if (sessionId.isEmpty()) {
            return true
        }

        // Session timed out
        val timeoutMs = timeoutMinutes * 60 * 1000L
        if (now - lastActiveTime > timeoutMs) {
            Logger.d(TAG, "Session timed out (inactive for ${(now - lastActiveTime) / 1000}s)")
            return true
        }

        return false
    }

    private fun createNewSession(timestamp: Long) {
        // Fields are set before persisting and before the callback, so the listener and any reader
        // see the new id.
        sessionId = UUID.randomUUID().toString()
        sessionStartTime = timestamp
        lastActiveTime = timestamp

        // Persist session
        prefs.edit()
            .putString(KEY_SESSION_ID, sessionId)
            .putLong(KEY_SESSION_START, sessionStartTime)
            .putLong(KEY_LAST_ACTIVE, lastActiveTime)
            .apply()

        Logger.i(TAG, "New session started: $sessionId")

        // Notify listener
        onSessionStart(sessionId)
    }

    /**
     * Update the last active timestamp
     */
    fun updateLastActiveTime(timestamp: Long = System.currentTimeMillis()) {
        lastActiveTime = timestamp
        // apply updates the in-memory prefs at once and writes to disk in the background.
        prefs.edit().putLong(KEY_LAST_ACTIVE, lastActiveTime).apply()
    }

    /**
     * Get session duration in milliseconds
     */
    fun getSessionDuration(): Long {
        // A start time of 0 means no session yet, so the duration is 0 rather than the time since
        // the epoch.
        return if (sessionStartTime > 0) {
            System.currentTimeMillis() - sessionStartTime
        } else {
            0L
        }
    }

    // Lifecycle callbacks
    override fun onStart(owner: LifecycleOwner) {
        isInForeground = true
        val now = System.currentTimeMillis()

        Logger.d(TAG, "App entered foreground")

        if (shouldStartNewSession(now)) {
            createNewSession(now)
        } else {
            updateLastActiveTime(now)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        isInForeground = false
        // Recording the stop time makes the background period count toward the timeout checked in
        // onStart.
        updateLastActiveTime()

        Logger.d(TAG, "App entered background")
    }

    /**
     * Check if app is in foreground
     */
    fun isAppInForeground(): Boolean = isInForeground
}
