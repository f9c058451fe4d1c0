/*
 * Declares crash reporting operations: storing custom data, reading report values, sending
 * reports, reporting throwables.
 */
package com.td.crash

/**
 * Interface for handling crash reporting.
 */
interface ErrorReporter {

    fun setCustomData(key:String, value:String):String
    fun getCustomData(key:String):String
    fun getReportValue(key:String):String
    fun sendReports()
    fun reportThrowable(throwable: Throwable)
}
