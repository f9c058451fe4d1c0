/*
 * Stand-in for the NoHttp HTTP client library: global settings and the request queue.
 */
package com.td.common.nohttp

import com.td.common.nohttp.rest.RequestQueue

object NoHttp {
    /**
     * Extra attempts for a request that fails with an IO error; 0 until [initialize].
     */
    @Volatile
    internal var retryCount = 0
        private set

    private val requestQueue = RequestQueue()

    fun initialize(config: InitializationConfig) {
        retryCount = config.retryCount
    }

    fun getRequestQueueInstance(): RequestQueue = requestQueue
}
