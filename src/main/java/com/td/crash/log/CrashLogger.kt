package com.td.crash.log

import android.util.Log
import com.td.crash.TDCrash

/**
 * Logger of the crash module; quiet unless [TDCrash.DEV_LOGGING] is on.
 */
class CrashLogger {

    fun i(tag: String, msg: String) {
        if (TDCrash.DEV_LOGGING) {
            Log.i(tag, msg)
        }
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        if (TDCrash.DEV_LOGGING) {
            Log.e(tag, msg, tr)
        }
    }
}
