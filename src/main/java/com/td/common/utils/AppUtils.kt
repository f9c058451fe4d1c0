package com.td.common.utils

import android.content.Context
import android.content.pm.PackageManager

object AppUtils {

    /**
     * The host app's versionName, "" when the package manager has none.
     */
    fun getAppVersion(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
