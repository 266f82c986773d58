/*
 * Reports exceptions to the backend, both ones the app passes in through trackError and uncaught
 * ones caught by a process-wide handler that start installs in front of the handler that was there
 * before. Manual reports are sampled, then built and sent on an IO coroutine. A crash is built and
 * sent on the crashing thread, which blocks until the send returns, and is then passed on to the
 * earlier handler. Each report is a map with a shortened stack trace, a severity label, session
 * and user ids, device, app and memory details, and for crashes an optional masked, scaled JPEG of
 * the activity that was last resumed. Lifecycle callbacks keep track of that activity. A report
 * that fails to send is wrapped as an Event and put on the event queue.
 */
package com.telrizo.sdk.error

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.PixelCopy
import android.view.View

import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.network.AuthManager
import com.telrizo.sdk.network.EventQueue
import com.telrizo.sdk.network.NetworkClient
import com.telrizo.sdk.network.NetworkResult
import com.telrizo.sdk.tracking.Event
import com.telrizo.sdk.tracking.SessionManager
import com.telrizo.sdk.tracking.UserManager
import com.telrizo.sdk.utils.DeviceInfo
import com.telrizo.sdk.utils.Logger

import java.io.ByteArrayOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 에러/크래시 추적기
 * - 글로벌 예외 핸들러
 * - 크래시 스크린샷 캡처
 * - 스택트레이스 수집
 * - 크래시 시 즉시 전송
 */
class ErrorTracker(
    private val context: Context,
    private val config: TelrizoConfig,
    private val eventQueue: EventQueue,
    private val sessionManager: SessionManager,
    private val userManager: UserManager,
    private val authManager: AuthManager
) {
    /**
     * MAX_STACK_TRACE_LINES caps the lines kept by getStackTrace, SCREENSHOT_MAX_SIZE bounds each
     * side of a screenshot in pixels, and SCREENSHOT_QUALITY is the JPEG quality, from 0 to 100,
     * passed to compress.
     */
    companion object {
        private const val TAG = "ErrorTracker"
        private const val MAX_STACK_TRACE_LINES = 50
        private const val SCREENSHOT_MAX_SIZE = 500 // 최대 크기 (px)
        private const val SCREENSHOT_QUALITY = 70
    }

    /**
     * Guards start and stop, so each runs its body only when the state actually changes; getAndSet
     * reads and flips the flag in one atomic step.
     */
    private val isStarted = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed report coroutine from cancelling the others that trackError
     * launches; Dispatchers.IO is used because each coroutine does network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    /**
     * Holds the handler that was installed before start. Crashes are handed to it after reporting
     * so the usual crash handling still runs; it stays null if no handler was set.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Weak so a held activity can still be garbage collected. It is set on resume and cleared on
     * pause of that same activity, so null means no screenshot is taken.
     */
    private var currentActivityRef: WeakReference<Activity>? = null
    /**
     * Kept so stop can unregister the exact callback object that registerActivityLifecycle added.
     */
    private var activityCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * Built on the first send, so a tracker that never reports never creates a client.
     */
    private val networkClient by lazy {
        NetworkClient(config, authManager)
    }

    /**
     * 에러 추적 시작 (글로벌 예외 핸들러 등록)
     */
    fun start() {
        // Because the flag is read and set in one step, two racing calls cannot both install a
        // handler.
        if (isStarted.getAndSet(true)) {
            Logger.d(TAG, "Error tracking already started")
            return
        }

        Logger.d(TAG, "Starting error tracking")

        // 기존 핸들러 저장
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        
        // 새 핸들러 등록
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleUncaughtException(thread, throwable)
        }

        // Activity 추적
        (context as? Application)?.let { app ->
            registerActivityLifecycle(app)
        }
    }

    /**
     * 에러 추적 중지
     */
    fun stop() {
        // Returns unless tracking was started; the flag is cleared first so that a later start can
        // run again.
        if (!isStarted.getAndSet(false)) return

        Logger.d(TAG, "Stopping error tracking")

        // Puts back the handler that start saved, when there was one.
        defaultHandler?.let { handler ->
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // start registers a new set, so this one is removed.
        activityCallbacks?.let { (context as? Application)?.unregisterActivityLifecycleCallbacks(it) }
    }

    /**
     * 수동 에러 추적
     */
    fun trackError(
        throwable: Throwable,
        properties: Map<String, Any?> = emptyMap(),
        isCrash: Boolean = false
    ) {
        // 샘플링 체크
        if (!shouldSampleError()) {
            // Sampling runs on the caller's thread before any other work, so a dropped error costs
            // no coroutine.
            Logger.v(TAG, "Error dropped by sampling")
            return
        }

        // The map is built inside the coroutine and the caller returns at once, so the timestamp
        // and memory figures reflect when the coroutine runs.
        scope.launch {
            val errorData = buildErrorData(
                throwable = throwable,
                properties = properties,
                isCrash = isCrash
            )

            // If the network call fails, sendError queues the report as an event; its result is
            // not used here.
            sendError(errorData)
        }
    }

    /**
     * Uncaught 예외 핸들러
     */
    private fun handleUncaughtException(thread: Thread, throwable: Throwable) {
        // Runs on the thread that threw. When that is the main thread, the UI loop stays stuck
        // here until this method returns.
        Logger.e(TAG, "Uncaught exception on thread ${thread.name}", throwable)

        // Any Exception during capture, build or send is logged and swallowed, and the finally
        // block runs even if an Error escapes, so the crash is always handed on.
        try {
            // 크래시 데이터 생성
            val screenshot = if (config.enableScreenshotOnCrash) {
                // Runs on the crashing thread; captureBitmap chooses between drawing and PixelCopy
                // depending on whether this is the main thread.
                captureScreenshot()
            } else null

            // is_main_thread compares the crashing thread against the main looper's thread.
            val errorData = buildErrorData(
                throwable = throwable,
                properties = mapOf(
                    "thread_name" to thread.name,
                    "is_main_thread" to (thread == Looper.getMainLooper().thread)
                ),
                isCrash = true,
                screenshot = screenshot
            )

            // 동기적으로 전송 시도
            sendErrorSync(errorData)

        } catch (e: Exception) {
            Logger.e(TAG, "Failed to report crash", e)
        } finally {
            // 원래 핸들러 호출 (기본 크래시 처리)
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * 에러 데이터 생성
     */
    private fun buildErrorData(
        throwable: Throwable,
        properties: Map<String, Any?>,
        isCrash: Boolean,
        screenshot: String? = null
    ): Map<String, Any?> {
        val stackTrace = getStackTrace(throwable)
        val severity = assessSeverity(throwable, isCrash)

        // For example, an uncaught crash gives severity critical, is_crash true, and properties
        // holding thread_name and is_main_thread. The properties key is left out when the map is
        // empty, and screenshot when it is null. sendError reads id, timestamp, sessionId and
        // userId back from this map.
        return buildMap {
            put("id", UUID.randomUUID().toString())
            put("timestamp", System.currentTimeMillis())
            put("error_type", throwable.javaClass.name)
            put("message", throwable.message ?: "Unknown error")
            put("stack_trace", stackTrace)
            put("severity", severity)
            put("is_crash", isCrash)
            put("sessionId", sessionManager.sessionId)
            put("userId", userManager.getEffectiveUserId())
            put("device", DeviceInfo.getDeviceInfo(context))
            put("app", DeviceInfo.getAppInfo(context))
            if (properties.isNotEmpty()) put("properties", properties)
            screenshot?.let { put("screenshot", it) }
            
            // 메모리 정보
            put("memory", getMemoryInfo())
            
            // Android 특화
            put("platform", "android")
        }
    }

    /**
     * 스택 트레이스 추출
     */
    private fun getStackTrace(throwable: Throwable): String {
        // printStackTrace also writes the causes and suppressed exceptions, so the line count
        // covers the whole chain.
        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        val fullTrace = sw.toString()
        
        // 너무 길면 자르기
        val lines = fullTrace.lines()
        // Example: a 120-line trace keeps its first 50 lines plus the truncated marker; a trace of
        // exactly 50 lines is returned unchanged, with its original line endings.
        return if (lines.size > MAX_STACK_TRACE_LINES) {
            lines.take(MAX_STACK_TRACE_LINES).joinToString("\n") + "\n... (truncated)"
        } else {
            fullTrace
        }
    }

    /**
     * 심각도 평가
     */
    private fun assessSeverity(throwable: Throwable, isCrash: Boolean): String {
        // A crash is critical whatever its type. Otherwise the type checks and message keywords
        // below are tried in order, and the first match wins.
        if (isCrash) return "critical"
        
        // The message is lowercased so the keyword checks ignore case; a null message matches no
        // keyword.
        val msg = throwable.message?.lowercase() ?: ""
        
        return when {
            throwable is OutOfMemoryError -> "critical"
            throwable is StackOverflowError -> "critical"
            throwable is SecurityException -> "critical"
            // Keyword checks come before the NullPointerException and argument checks. So an
            // IllegalArgumentException with the message "Network timeout" is rated high, not low.
            msg.contains("fatal") -> "critical"
            msg.contains("connection") || msg.contains("network") || msg.contains("timeout") -> "high"
            throwable is NullPointerException -> "medium"
            throwable is IllegalStateException -> "medium"
            throwable is IllegalArgumentException -> "low"
            else -> "medium"
        }
    }

    /**
     * 메모리 정보 수집
     */
    private fun getMemoryInfo(): Map<String, Any> {
        // All values are byte counts for this process's Java heap: used is total minus free, and
        // max is the ceiling the heap may grow to.
        val runtime = Runtime.getRuntime()
        return mapOf(
            "total_memory" to runtime.totalMemory(),
            "free_memory" to runtime.freeMemory(),
            "max_memory" to runtime.maxMemory(),
            "used_memory" to (runtime.totalMemory() - runtime.freeMemory())
        )
    }

    /**
     * 스크린샷 캡처 (Base64 JPEG)
     */
    private fun captureScreenshot(): String? {
        // With no resumed activity, no screenshot is taken and no error is raised.
        val activity = currentActivityRef?.get() ?: return null
        
        return try {
            val rootView = activity.window.decorView.rootView
            
            // 비트맵 생성
            val bitmap = captureBitmap(rootView, activity) ?: return null
            
            // Views in maskViewIds are painted over as solid blocks, so their content never leaves
            // the device.
            val maskCanvas = Canvas(bitmap)
            val maskPaint = Paint().apply { color = Color.BLACK }
            val location = IntArray(2)
            // Each id is looked up under the root view, and ids that are not found are skipped.
            // Masking happens before scaling, so the rectangles use full-size window pixels.
            config.maskViewIds.forEach { id ->
                val masked = rootView.findViewById<View>(id) ?: return@forEach
                masked.getLocationInWindow(location)
                maskCanvas.drawRect(location[0].toFloat(), location[1].toFloat(), (location[0] + masked.width).toFloat(), (location[1] + masked.height).toFloat(), maskPaint)
            }
            
            // 크기 조절
            val scaled = scaleBitmap(bitmap, SCREENSHOT_MAX_SIZE)
            
            // Base64 인코딩
            val baos = ByteArrayOutputStream()
            // JPEG drops the alpha channel. NO_WRAP keeps the Base64 text on a single line so it
            // fits in the data URI returned below.
            scaled.compress(Bitmap.CompressFormat.JPEG, SCREENSHOT_QUALITY, baos)
            val base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            
            Logger.d(TAG, "Screenshot captured (${base64.length} chars)")
            
            // 비트맵 해제
            bitmap.recycle()
            scaled.recycle()
            
            "data:image/jpeg;base64,$base64"
        } catch (e: Exception) {
            // A failure here only loses the screenshot; the crash report is still built without
            // it.
            Logger.w(TAG, "Failed to capture screenshot", e)
            null
        }
    }

    /**
     * 비트맵 캡처
     */
    private fun captureBitmap(view: View, activity: Activity): Bitmap? {
        return try {
            // This is the laid-out size of the root view, which is zero before layout; in that
            // case nothing is captured.
            val width = view.width
            val height = view.height
            
            if (width <= 0 || height <= 0) return null
            
            // ARGB_8888 uses four bytes per pixel, so a 1080 by 2400 view needs about 10 MB here,
            // before scaling.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            
            // PixelCopy answers on the main looper, which a crash on the main thread blocks, so
            // there the bitmap is drawn at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Looper.myLooper() != Looper.getMainLooper()) {
                // Android 8.0+ : PixelCopy 사용
                val latch = CountDownLatch(1)
                // Set by the callback on the main thread and read here once the latch opens or
                // times out.
                var success = false
                
                PixelCopy.request(
                    activity.window,
                    bitmap,
                    { result ->
                        success = result == PixelCopy.SUCCESS
                        latch.countDown()
                    },
                    Handler(Looper.getMainLooper())
                )
                
                // Waits at most 500 ms. On a timeout, success stays false and the view is drawn
                // instead.
                latch.await(500, TimeUnit.MILLISECONDS)
                
                // This also covers a copy that finished with a result other than SUCCESS.
                if (!success) {
                    // PixelCopy 실패 시 draw 사용
                    view.draw(Canvas(bitmap))
                }
            } else {
                // 구형 버전 : draw 사용
                view.draw(Canvas(bitmap))
            }
            
            bitmap
        } catch (e: Exception) {
            Logger.w(TAG, "Bitmap capture failed", e)
            null
        }
    }

    /**
     * 비트맵 스케일링
     */
    private fun scaleBitmap(bitmap: Bitmap, maxSize: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        
        // A bitmap already within maxSize on both sides is returned as the same object, not a
        // copy.
        if (width <= maxSize && height <= maxSize) return bitmap
        
        // The smaller ratio brings the longer side down to maxSize and keeps the aspect ratio.
        // Example: 1080x2400 with maxSize 500 gives a scale of 500/2400, about 0.208, so the
        // result is 225x500.
        val scale = minOf(
            maxSize.toFloat() / width,
            maxSize.toFloat() / height
        )
        
        // toInt truncates, so a side may come out one pixel short of the exact product.
        val newWidth = (width * scale).toInt()
        val newHeight = (height * scale).toInt()
        
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    /**
     * 에러 비동기 전송
     */
    private suspend fun sendError(errorData: Map<String, Any?>): NetworkResult {
        // Suspends until the client answers. This is reached from a coroutine in trackError or
        // from runBlocking in sendErrorSync.
        val result = networkClient.sendError(errorData)
        
        when (result) {
            is NetworkResult.Success -> {
                Logger.d(TAG, "Error reported successfully")
            }
            is NetworkResult.Error -> {
                // On failure the whole report map becomes the event's properties, with id,
                // timestamp, session and user copied out of it into the event's own fields.
                Logger.e(TAG, "Failed to report error: ${result.message}")
                
                // 실패 시 큐에 추가
                eventQueue.enqueue(
                    Event(
                        id = errorData["id"] as String,
                        name = "error",
                        type = "error",
                        timestamp = errorData["timestamp"] as Long,
                        sessionId = errorData["sessionId"] as String,
                        userId = errorData["userId"] as String,
                        properties = errorData,
                        context = emptyMap()
                    )
                )
            }
        }
        // Returned so that sendErrorSync can tell whether the report ended up in the queue.
        return result
    }

    /**
     * 에러 동기 전송 (크래시 시)
     */
    private fun sendErrorSync(errorData: Map<String, Any?>) {
        // 크래시 시에는 동기 전송 시도
        try {
            // Blocks the crashing thread until the send returns, because a launched coroutine
            // would not finish before the process dies. For the same reason a failed report is
            // queued as in sendError and the queue is written to disk at once.
            val result = runBlocking {
                sendError(errorData)
            }
            // A successful send adds nothing to the queue, so persisting is skipped in that case.
            if (result is NetworkResult.Error) eventQueue.persistEvents()
        } catch (e: Exception) {
            Logger.e(TAG, "Sync error send failed", e)
        }
    }

    /**
     * 에러 샘플링 결정
     */
    private fun shouldSampleError(): Boolean {
        // A rate at or above 1 keeps every error and a rate at or below 0 drops every error, in
        // both cases without drawing a random number.
        if (config.errorSampleRate >= 1.0f) return true
        if (config.errorSampleRate <= 0.0f) return false
        
        // nextFloat is uniform in [0, 1), so a rate of 0.25 keeps about one error in four.
        return Random.nextFloat() < config.errorSampleRate
    }

    /**
     * Activity 생명주기 추적
     */
    private fun registerActivityLifecycle(application: Application) {
        // The object is registered and stored in activityCallbacks in one expression, so stop
        // removes this exact instance.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                // Each resumed activity replaces the previous one, so the reference follows the
                // activity in the foreground.
                currentActivityRef = WeakReference(activity)
            }
            override fun onActivityPaused(activity: Activity) {
                // The reference is cleared only when the paused activity is the one held, so a
                // late pause from an older activity leaves a newer one in place.
                if (currentActivityRef?.get() == activity) {
                    currentActivityRef = null
                }
            }
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }.also { activityCallbacks = it })
    }
}
