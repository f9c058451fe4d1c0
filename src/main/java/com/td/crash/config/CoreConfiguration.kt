package com.td.crash.config

import com.td.crash.sender.ReportSenderFactory

/**
 * Settings of the crash module, made by [CoreConfigurationBuilder].
 *
 * @param enabled whether uncaught exceptions are taken and reports are sent
 * @param reportSenderFactoryClasses factories of the senders every report goes through
 */
class CoreConfiguration(
    val enabled: Boolean,
    val reportSenderFactoryClasses: List<Class<out ReportSenderFactory>>
)
