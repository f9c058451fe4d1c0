package com.td.crash.config

import com.td.crash.sender.ReportSenderFactory

/**
 * Builds a [CoreConfiguration]. Reporting stays disabled until [enable] is called.
 */
class CoreConfigurationBuilder {

    private var enabled = false
    private val reportSenderFactoryClasses = ArrayList<Class<out ReportSenderFactory>>()

    /**
     * Adds the sender factory class that [provider] gives.
     */
    fun addReportSender(provider: () -> Class<out ReportSenderFactory>): CoreConfigurationBuilder {
        reportSenderFactoryClasses.add(provider())
        return this
    }

    fun enable(): CoreConfigurationBuilder {
        enabled = true
        return this
    }

    fun build(): CoreConfiguration {
        return CoreConfiguration(enabled, reportSenderFactoryClasses.toList())
    }
}
