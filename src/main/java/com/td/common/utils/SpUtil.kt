/*
 * Reads and writes a long under a key in a private SharedPreferences file named by the caller.
 */
package com.td.common.utils

import android.content.Context

object SpUtil {

    fun getLong(context: Context, file: String, key: String, defValue: Long): Long {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getLong(key, defValue)
    }

    fun putLong(context: Context, file: String, key: String, value: Long) {
        // apply saves to disk asynchronously.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putLong(key, value).apply()
    }
}
