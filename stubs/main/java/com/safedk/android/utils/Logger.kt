/*
 * Stand-in for SafeDK's logger (com.safedk.android.utils.Logger), which no registry here serves.
 * It has only the call the SDK makes and writes through android.util.Log.
 */
package com.safedk.android.utils

import android.util.Log

object Logger {
    private const val TAG = "SafeDK"

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }
}
