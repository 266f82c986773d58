package com.telrizo.sdk.utils

import android.util.Log

/**
 * SDK logging over android.util.Log. Verbose and debug lines are written only while debug logging
 * is enabled; info, warnings and errors always are.
 */
object Logger {
    @Volatile
    private var debugEnabled = false

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    fun v(tag: String, message: String) {
        if (debugEnabled) Log.v(tag, message)
    }

    fun d(tag: String, message: String) {
        if (debugEnabled) Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
