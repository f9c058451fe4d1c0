package com.td.common.tools.retry

/**
 * Thrown by a task run through RetryTask to ask for another run.
 */
class RetryException(message: String? = null) : RuntimeException(message)
