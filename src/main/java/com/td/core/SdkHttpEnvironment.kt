/*
 * Gives HttpHelper the AppContext context and a constant false debug flag; TDSDK installs it in
 * initModules.
 */
package com.td.core

import android.content.Context
import com.td.core.context.AppContext
import com.td.core.http.HttpHelper

internal class SdkHttpEnvironment : HttpHelper.AppInfo {

    override fun getApplicationContext(): Context {
        return AppContext.getContext()
    }

    override val isDebug: Boolean
        get() = false
}
