package com.td.crash.sender

import android.content.Context
import com.td.crash.config.CoreConfiguration

/**
 * Creates a [ReportSender]. Implementations need a public constructor without arguments, since
 * the crash module creates them from their class.
 */
interface ReportSenderFactory {

    fun create(context: Context, config: CoreConfiguration): ReportSender
}
