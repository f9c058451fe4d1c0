/*
 * Stand-in for the NoHttp HTTP client library: request logging switch.
 */
package com.td.common.nohttp

import android.util.Log

object Logger {
    @Volatile
    private var debug = false

    @Volatile
    private var tag = "NoHttp"

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun setTag(tag: String) {
        this.tag = tag
    }

    internal fun d(message: String) {
        if (debug) {
            Log.d(tag, message)
        }
    }
}
