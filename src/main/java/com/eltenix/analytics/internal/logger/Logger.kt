/*
 * Wraps android.util.Log so every SDK message is written under the single Eltenix tag; each level
 * takes an optional throwable, which Log prints after the message.
 */
package com.eltenix.analytics.internal.logger

import android.util.Log

/**
 * SDK log output, written to android.util.Log under one tag.
 */
internal object Logger {
    private const val TAG = "Eltenix"

    fun debug(message: String, throwable: Throwable? = null) {
        Log.d(TAG, message, throwable)
    }

    fun info(message: String, throwable: Throwable? = null) {
        Log.i(TAG, message, throwable)
    }

    fun warning(message: String, throwable: Throwable? = null) {
        Log.w(TAG, message, throwable)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
