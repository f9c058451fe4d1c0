/*
 * Returns the CrashReportSenderFactory class; TDSDK.initModules passes this object to
 * addReportSender for the crash module.
 */
package com.td.core

import com.td.core.track.CrashReportSender

internal object TrackClassProvider : () -> Class<out CrashReportSender.CrashReportSenderFactory> {

    override fun invoke(): Class<out CrashReportSender.CrashReportSenderFactory> {
        return CrashReportSender.CrashReportSenderFactory::class.java
    }
}
