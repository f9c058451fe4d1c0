package com.td.common.utils

import android.util.Log

object LogUtil {
    const val TAG = "Example SDK"

    /**
     * Off by default, so d() prints nothing until setDebug(true). e() always logs.
     */
    private var debugEnabled = false

    /**
     * Sets the SDK to debug mode. This allows additional log messages to be recorded.
     *
     * @param debug `true` to enable debug mode, `false` otherwise
     */
    fun setDebug(debug: Boolean) {
        debugEnabled = debug
    }

    /**
     * Logs a debug message.
     *
     * @param message The message object to log
     */
    fun d(message: Any?) {
        if (debugEnabled) {
            // A null message is logged as the text "null".
            Log.d(TAG, message.toString())
        }
    }

    /**
     * Logs an error message.
     *
     * @param message The message object to log
     */
    fun e(message: Any?) {
        Log.e(TAG, message.toString())
    }
}
