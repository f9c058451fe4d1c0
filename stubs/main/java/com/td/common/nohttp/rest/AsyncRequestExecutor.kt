/*
 * Stand-in for the NoHttp HTTP client library: runs requests on a background thread and calls
 * their listeners on the main thread.
 */
package com.td.common.nohttp.rest

import android.os.Handler
import android.os.Looper
import com.td.common.nohttp.able.Cancelable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

enum class AsyncRequestExecutor {
    INSTANCE;

    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "nohttp-request").apply { isDaemon = true }
    }

    /**
     * Calls onStart, then onSucceed (any HTTP answer) or onFailed (no answer), then onFinish; a
     * cancelled request calls nothing more.
     *
     * @return the request itself, to cancel it
     */
    fun <T> execute(what: Int, request: Request<T>, listener: OnResponseListener<T>): Cancelable {
        postToMain(request) { listener.onStart(what) }
        executor.execute {
            val response = SyncRequestExecutor.INSTANCE.execute(request)
            postToMain(request) {
                if (response.exception == null) {
                    listener.onSucceed(what, response)
                } else {
                    listener.onFailed(what, response)
                }
                listener.onFinish(what)
            }
        }
        return request
    }

    private fun postToMain(request: Request<*>, block: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (!request.canceled) {
                block()
            }
        }
    }
}
