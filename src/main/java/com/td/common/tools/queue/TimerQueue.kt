package com.td.common.tools.queue

import android.os.Bundle
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A named queue of delayed tasks, run on the queue's own timer thread. The thread is started by
 * the first schedule and stopped by cancel(); a schedule after cancel() starts a new one.
 */
class TimerQueue private constructor(private val name: String) {

    private var executor: ScheduledExecutorService? = null
    private val pending = mutableListOf<ScheduledFuture<*>>()

    fun newTask() = Task()

    /**
     * Drops the tasks that have not run yet.
     */
    @Synchronized
    fun clear() {
        pending.forEach { it.cancel(false) }
        pending.clear()
    }

    /**
     * Drops the pending tasks and stops the timer thread.
     */
    @Synchronized
    fun cancel() {
        clear()
        executor?.shutdown()
        executor = null
    }

    @Synchronized
    private fun schedule(delayMs: Long, task: Runnable) {
        val timer = executor ?: ScheduledThreadPoolExecutor(1) { Thread(it, "TimerQueue-$name") }
            .also { executor = it }
        pending.removeAll { it.isDone }
        pending += timer.schedule(task, delayMs, TimeUnit.MILLISECONDS)
    }

    inner class Task {
        /**
         * Runs the callback after delayMs with this queue and a bundle holding the delay.
         */
        fun schedule(delayMs: Long, callback: (TimerQueue, Bundle) -> Unit) {
            val bundle = Bundle().apply { putLong("delay", delayMs) }
            this@TimerQueue.schedule(delayMs) { callback(this@TimerQueue, bundle) }
        }
    }

    companion object {
        fun queue(name: String) = TimerQueue(name)
    }
}
