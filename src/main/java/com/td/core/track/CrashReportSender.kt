/*
 * Sends crash reports synchronously over HTTP. The target is the crashUrl from the init strategy,
 * or a fixed default when there is no strategy or no URL. The nested factory is what the crash
 * library calls to build the sender.
 */
package com.td.core.track

import android.content.Context
import com.td.core.cache.entity.StrategyBean
import com.td.core.http.HttpHelper
import com.td.core.setting.StrategyManager
import com.td.crash.config.CoreConfiguration
import com.td.crash.data.CrashReportData
import com.td.crash.sender.ReportSender
import com.td.crash.sender.ReportSenderFactory

internal class CrashReportSender(
    private val context: Context,
    private val config: CoreConfiguration
) : ReportSender {

    /**
     * 同步发送崩溃上报，未下发上报地址时使用默认地址
     */
    override fun send(context: Context, errorContent: CrashReportData) {
        super.send(context, errorContent)
        // This is null if the crash happens before the map holds an "init" entry; crashUrl then
        // falls back to the default.
        val strategy: StrategyBean? = StrategyManager.getInitStrategy()
        val crashUrl: String = strategy?.crashUrl ?: "https://crash-server.adsdk.example/sdk/crash/report"
        // The call blocks until the post completes, with the report converted to a map.
        HttpHelper.postSync(crashUrl, errorContent.toMap(), context)
    }

    class CrashReportSenderFactory : ReportSenderFactory {

        override fun create(context: Context, config: CoreConfiguration): ReportSender {
            return CrashReportSender(context, config)
        }
    }

}
