/*
 * Single entry point that creates the crash reporter once and forwards custom data to it; init
 * must run before setCustomData, which otherwise only logs an error.
 */
package com.td.crash

import android.app.Application
import com.td.crash.config.CoreConfiguration
import com.td.crash.log.CrashLogger
import com.td.crash.reporter.DefaultErrorReporter

object TDCrash {
    /**
     * Log tag to use
     */
    @JvmField
    val LOG_TAG: String = TDCrash::class.java.simpleName

    /**
     * Error reporter
     */
    @JvmStatic
    var errorReporter: ErrorReporter? = null
        private set

    /**
     * Enables/Disables internal logging.
     */
    @JvmField
    var DEV_LOGGING = false

    /**
     * Logger used internally.
     */
    @JvmField
    var log: CrashLogger = CrashLogger()

    /**
     * True only after init has installed a DefaultErrorReporter, since errorReporter has no other
     * setter here.
     */
    private val isInitialized: Boolean get() {return errorReporter is DefaultErrorReporter}

    @JvmStatic
    @JvmOverloads
    fun init(application: Application, config:CoreConfiguration, debug:Boolean = true){
        // A second init keeps the first reporter and its configuration, and the new config is
        // ignored.
        if (isInitialized) {
            log.e(LOG_TAG,"TDCrash#init called more than once. This might have unexpected side effects. Doing this outside of tests is discouraged.")
            return
        }
        log.i(LOG_TAG, "TDCrash is ${if (config.enabled) "enabled" else "disabled"} for ${application.packageName}, initializing...")
        // Created even when config.enabled is false; here the flag only changes the log message.
        errorReporter = DefaultErrorReporter(application, config, debug)
    }

    /**
     * Add some custom data to a crash report
     * @param key of item
     * @param value of item
     */
    fun setCustomData(key:String,value: String){
        if(!isInitialized){
            log.e(LOG_TAG,"TDCrash#init has no called.")
            return
        }
        errorReporter?.setCustomData(key, value)
    }
}
