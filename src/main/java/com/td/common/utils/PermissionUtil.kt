package com.td.common.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlin.jvm.JvmStatic

object PermissionUtil {
    /**
     * Checks if all specified permissions are granted.
     *
     * @param context Context of the application or activity, used to check the permissions.
     * @param perms Vararg array of Strings representing permissions to be checked.
     * @return True if all specified permissions are granted; false if any permission is denied.
     */
    @JvmStatic
    fun hasPermissions(context: Context, vararg perms: String): Boolean {
        // Stops at the first denied permission. An empty perms list returns true.
        for (permission in perms) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
}
