package com.telrizo.sdk.core

import android.app.Application
import android.content.Context

import com.telrizo.sdk.BuildConfig
import com.telrizo.sdk.auto.AutoTracker
import com.telrizo.sdk.engagement.EngagementTracker
import com.telrizo.sdk.error.ErrorTracker
import com.telrizo.sdk.network.AuthManager
import com.telrizo.sdk.network.EventQueue
import com.telrizo.sdk.network.NetworkClient
import com.telrizo.sdk.performance.NetworkTracker
import com.telrizo.sdk.performance.PerformanceTracker
import com.telrizo.sdk.tracking.EventTracker
import com.telrizo.sdk.tracking.SessionManager
import com.telrizo.sdk.tracking.UserManager
import com.telrizo.sdk.utils.DeviceInfo
import com.telrizo.sdk.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.Interceptor

/**
 * Main SDK entry point for TelriZo Analytics
 *
 * Example usage:
 * ```
 * // In Application.onCreate()
 * Telrizo.initialize("your_project_key")
 *
 * // Track events
 * Telrizo.track("button_clicked", mapOf("button_name" to "signup"))
 *
 * // Track screens
 * Telrizo.screen("HomeScreen", mapOf("section" to "dashboard"))
 *
 * // Identify users
 * Telrizo.identify("user123", mapOf("email" to "user@example.com"))
 * ```
 */
object Telrizo {
    private const val TAG = "Telrizo"

    @Volatile
    private var isInitialized = false
    @Volatile
    private var applicationContext: Context? = null

    // Core components
    private lateinit var config: TelrizoConfig
    private lateinit var authManager: AuthManager
    private lateinit var networkClient: NetworkClient
    private lateinit var eventQueue: EventQueue
    private lateinit var sessionManager: SessionManager
    private lateinit var userManager: UserManager
    private lateinit var eventTracker: EventTracker

    // Auto-tracking components
    private var autoTracker: AutoTracker? = null
    private var errorTracker: ErrorTracker? = null
    private var engagementTracker: EngagementTracker? = null
    private var performanceTracker: PerformanceTracker? = null
    private var networkTracker: NetworkTracker? = null

    // Coroutine scope for SDK operations
    private val sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * SDK version
     */
    val version: String = BuildConfig.SDK_VERSION

    /**
     * Set the application context for Android operations
     */
    internal fun setApplicationContext(context: Context) {
        // Only the first context is kept, and only its application context, so no Activity is held
        // by this object.
        if (applicationContext == null) {
            applicationContext = context.applicationContext
        }
    }

    /**
     * Get the application context
     */
    internal fun getContext(): Context? = applicationContext

    /**
     * Check if SDK is initialized
     */
    val initialized: Boolean
        get() = isInitialized

    /**
     * Get current configuration
     */
    internal fun getConfig(): TelrizoConfig? = if (isInitialized) config else null

    /**
     * Initialize the SDK
     *
     * @param config SDK configuration
     */
    @JvmStatic
    @Synchronized
    fun initialize(config: TelrizoConfig) {
        // A second initialize call is ignored, so a different config passed later has no effect.
        if (isInitialized) {
            Logger.w(TAG, "SDK already initialized, ignoring duplicate call")
            return
        }

        // Returns without initializing when setApplicationContext has not run; Logger.e returns
        // Unit, which lets it serve as the return value.
        val context = applicationContext
            ?: return Logger.e(TAG, "Application context not set. Make sure SDK is initialized in Application.onCreate()")

        // Must be assigned before initializeComponents, which reads this config rather than taking
        // it as a parameter.
        this.config = config
        Logger.setDebugEnabled(config.enableDebugLogging)
        Logger.i(TAG, "Initializing TelriZo SDK v$version")

        try {
            // Initialize core components
            initializeComponents(context)

            // The flag is set only after every component is built, so if initializeComponents
            // throws it stays false and a later initialize call tries again from the start.
            isInitialized = true
            Logger.i(TAG, "SDK initialized successfully")

            // Start session
            sessionManager.startSession()

        } catch (e: Exception) {
            Logger.e(TAG, "Failed to initialize SDK", e)
        }
    }

    /**
     * Initialize SDK with minimal configuration
     *
     * @param projectKey Your project key
     */
    @JvmStatic
    fun initialize(projectKey: String) {
        // Uses TelrizoConfig.minimal for every option other than the project key.
        initialize(TelrizoConfig.minimal(projectKey))
    }

    /**
     * Order matters: authManager before networkClient, eventQueue, sessionManager and userManager
     * before eventTracker, and eventQueue.start only once the trackers are wired.
     */
    private fun initializeComponents(context: Context) {
        // Initialize authentication manager
        authManager = AuthManager(context, config)

        // Initialize authentication in background
        sdkScope.launch {
            try {
                val authInitialized = authManager.initialize()
                if (authInitialized) {
                    Logger.d(TAG, "Authentication initialized successfully")
                } else {
                    Logger.w(TAG, "Authentication failed, using fallback headers")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Authentication initialization error", e)
            }
        }

        // Initialize network components with authentication
        networkClient = NetworkClient(config, authManager)
        eventQueue = EventQueue(context, networkClient, config.clientId, config.eventBatchSize, config.eventFlushIntervalMs, config.maxEventsInQueue)
        // This callback fires for each new session, including the one started at the end of
        // initialize and the one started by reset.
        sessionManager = SessionManager(context, config.sessionTimeoutMinutes) { sessionId ->
            Logger.d(TAG, "New session started: $sessionId")
            trackSessionStart(sessionId)
        }
        userManager = UserManager(context)
        eventTracker = EventTracker(config, eventQueue, sessionManager, userManager)

        // Initialize auto-trackers based on config
        if (config.enableAutoTracking && context is Application) {
            autoTracker = AutoTracker(context, config, eventTracker)
            autoTracker?.start()
        }

        if (config.enableEngagementTracking && context is Application) {
            engagementTracker = EngagementTracker(context, config, eventTracker)
            engagementTracker?.start()
        }

        if (config.enablePerformanceTracking && context is Application) {
            performanceTracker = PerformanceTracker(context, config, eventTracker)
            performanceTracker?.start()
        }

        // The network tracker is never started here; it only takes effect once the app adds the
        // interceptor from getNetworkInterceptor.
        if (config.enableNetworkTracking) {
            networkTracker = NetworkTracker(config, eventTracker)
        }

        // The error tracker writes to eventQueue directly instead of going through eventTracker.
        if (config.enableErrorTracking) {
            errorTracker = ErrorTracker(context, config, eventQueue, sessionManager, userManager, authManager)
            errorTracker?.start()
        }

        // Start event queue
        eventQueue.start()
    }

    /**
     * Does nothing if no context was set; device, app and screen info are gathered on the SDK
     * scope, not on the caller's thread.
     */
    private fun trackSessionStart(sessionId: String) {
        val context = applicationContext ?: return
        sdkScope.launch {
            val deviceInfo = DeviceInfo.getDeviceInfo(context)
            val appInfo = DeviceInfo.getAppInfo(context)
            val screenInfo = DeviceInfo.getScreenInfo(context)

            eventTracker.trackInternal("session_start", mapOf(
                "sessionId" to sessionId,
                "sdkVersion" to version,
                "platform" to "android",
                "device" to mapOf(
                    "os" to deviceInfo["os"],
                    "osVersion" to deviceInfo["os_version"],
                    "sdkInt" to deviceInfo["sdk_int"],
                    "manufacturer" to deviceInfo["manufacturer"],
                    "model" to deviceInfo["model"],
                    "brand" to deviceInfo["brand"],
                    "isTablet" to deviceInfo["is_tablet"]
                ),
                "screen" to mapOf(
                    "width" to screenInfo["width"],
                    "height" to screenInfo["height"],
                    "density" to screenInfo["density"],
                    "densityDpi" to screenInfo["density_dpi"]
                ),
                "app" to mapOf(
                    "name" to appInfo["app_name"],
                    "packageName" to appInfo["package_name"],
                    "version" to appInfo["version_name"],
                    "versionCode" to appInfo["version_code"]
                ),
                "locale" to deviceInfo["locale"],
                "timezone" to deviceInfo["timezone"],
                "userId" to userManager.getUserId(),
                "isAnonymous" to userManager.isAnonymous()
            ))
        }
    }

    // ===========================
    // Core Tracking APIs
    // ===========================

    /**
     * Track a custom event
     *
     * @param eventName Name of the event
     * @param properties Optional event properties
     */
    @JvmStatic
    @JvmOverloads
    fun track(eventName: String, properties: Map<String, Any?> = emptyMap()) {
        ensureInitialized("track") {
            // Returns before the event is queued; each call gets its own coroutine on
            // Dispatchers.Default, so this launch does not fix the order of two quick track calls.
            sdkScope.launch {
                eventTracker.track(eventName, properties)
            }
        }
    }

    /**
     * Track a screen view
     *
     * @param screenName Name of the screen
     * @param properties Optional screen properties
     */
    @JvmStatic
    @JvmOverloads
    fun screen(screenName: String, properties: Map<String, Any?> = emptyMap()) {
        ensureInitialized("screen") {
            sdkScope.launch {
                eventTracker.trackScreen(screenName, properties)
            }
        }
    }

    /**
     * Identify a user
     *
     * @param userId Unique user identifier
     * @param traits Optional user traits
     */
    @JvmStatic
    @JvmOverloads
    fun identify(userId: String, traits: Map<String, Any?> = emptyMap()) {
        ensureInitialized("identify") {
            // Runs on the caller's thread before the identify event is launched.
            userManager.identify(userId, traits)

            // Track identification event
            sdkScope.launch {
                eventTracker.trackInternal("identify", mapOf(
                    "user_id" to userId,
                    "traits" to traits
                ))
            }

            // The user ID is written to the log.
            Logger.d(TAG, "User identified: $userId")
        }
    }

    /**
     * Set user properties without full identification
     *
     * @param traits User traits to set
     */
    @JvmStatic
    fun setUserProperties(traits: Map<String, Any?>) {
        ensureInitialized("setUserProperties") {
            userManager.updateTraits(traits)
        }
    }

    /**
     * Reset user identification (for logout)
     */
    @JvmStatic
    fun reset() {
        ensureInitialized("reset") {
            userManager.reset()
            // Runs after the user reset and before the new session starts, so the session_start
            // event for the new session carries the reset user.
            authManager.clearToken() // Clear auth token on logout
            sessionManager.startNewSession()
            Logger.d(TAG, "User reset, new anonymous session started")
        }
    }

    // ===========================
    // Error Tracking APIs
    // ===========================

    /**
     * Track an error/exception
     *
     * @param throwable The throwable to track
     * @param properties Optional error properties
     */
    @JvmStatic
    @JvmOverloads
    fun trackError(throwable: Throwable, properties: Map<String, Any?> = emptyMap()) {
        ensureInitialized("trackError") {
            // Does nothing when error tracking was not enabled at initialize.
            errorTracker?.trackError(throwable, properties, false)
        }
    }

    // ===========================
    // Utility APIs
    // ===========================

    /**
     * Flush pending events immediately
     */
    @JvmStatic
    fun flush() {
        ensureInitialized("flush") {
            sdkScope.launch {
                eventQueue.flush()
            }
        }
    }

    /**
     * Get current user ID
     */
    @JvmStatic
    fun getUserId(): String? = if (isInitialized) userManager.getUserId() else null

    /**
     * Check if user is anonymous
     */
    @JvmStatic
    fun isAnonymous(): Boolean = if (isInitialized) userManager.isAnonymous() else true

    /**
     * Get current session ID
     */
    @JvmStatic
    fun getSessionId(): String? = if (isInitialized) sessionManager.sessionId else null

    /**
     * Get network tracking interceptor for OkHttp
     * Add this to your OkHttpClient to automatically track network requests
     */
    @JvmStatic
    fun getNetworkInterceptor(): Interceptor? =
        if (isInitialized) networkTracker?.getInterceptor() else null

    /**
     * Enable or disable the SDK
     */
    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        // Only components created at initialize are stopped or restarted; enabling does not build
        // trackers that the config left off.
        ensureInitialized("setEnabled") {
            if (enabled) {
                eventQueue.start()
                autoTracker?.start()
                engagementTracker?.start()
                performanceTracker?.start()
                networkTracker?.setEnabled(true)
                errorTracker?.start()
            } else {
                eventQueue.stop()
                autoTracker?.stop()
                engagementTracker?.stop()
                performanceTracker?.stop()
                networkTracker?.setEnabled(false)
                errorTracker?.stop()
            }
            Logger.d(TAG, "SDK ${if (enabled) "enabled" else "disabled"}")
        }
    }

    /**
     * Calls made before initialize are dropped with a warning rather than queued or thrown.
     */
    private inline fun ensureInitialized(methodName: String, block: () -> Unit) {
        if (!isInitialized) {
            Logger.w(TAG, "$methodName() called before SDK initialization")
            return
        }
        block()
    }
}
