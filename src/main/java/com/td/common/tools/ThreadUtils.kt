package com.td.common.tools

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadUtils {

    private val mainHandler = Handler(Looper.getMainLooper())

    private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Runs the block on the main thread, always posted, even when called from the main thread.
     */
    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    /**
     * Runs the block on a pooled background thread.
     */
    fun runInBackground(block: () -> Unit) {
        backgroundExecutor.execute(block)
    }
}
