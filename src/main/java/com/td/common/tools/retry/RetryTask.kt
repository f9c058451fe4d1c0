/*
 * Runs a Runnable through ThreadUtils and reruns it whenever it throws RetryException, drawing on
 * a counter kept in the instance, so runs started through the same RetryTask share what is left of
 * it.
 */
package com.td.common.tools.retry

import com.td.common.tools.ThreadUtils
import com.td.common.utils.LogUtil
import java.util.UUID

class RetryTask(private var retryCount: Int) {

    private val taskId: String = UUID.randomUUID().toString()

    // Runs the task again each time it throws RetryException, until no retries are left.
    private fun runWithRetry(runnable: Runnable) {
        // With a count of 2 and a runnable that always throws RetryException, it runs twice and
        // then returns here; a starting count of zero never runs it.
        if (retryCount <= 0) {
            LogUtil.d("task $taskId has already retried for $retryCount times")
            return
        }
        try {
            runnable.run()
        } catch (e: RetryException) {
            // Other exception types are not caught, so they end the retries.
            retryCount--
            runWithRetry(runnable)
        }
    }

    fun execute(runnable: Runnable) {
        ThreadUtils.runInBackground { runWithRetry(runnable) }
    }

    fun executeAsync(runnable: Runnable) {
        ThreadUtils.post { runWithRetry(runnable) }
    }
}
