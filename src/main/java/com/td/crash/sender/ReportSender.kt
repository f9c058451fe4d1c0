package com.td.crash.sender

import android.content.Context
import com.td.crash.TDCrash
import com.td.crash.data.CrashReportData

/**
 * Sends one crash report somewhere.
 */
interface ReportSender {

    /**
     * Sends [errorContent] on the calling thread. The default body only logs; senders call it
     * before sending.
     */
    fun send(context: Context, errorContent: CrashReportData) {
        TDCrash.log.i(TDCrash.LOG_TAG, "Sending crash report with ${javaClass.simpleName}")
    }
}
