/*
 * Stand-in for the NoHttp HTTP client library: the shared queue; requests run at once, in parallel.
 */
package com.td.common.nohttp.rest

class RequestQueue internal constructor() {
    fun <T> add(what: Int, request: Request<T>, listener: OnResponseListener<T>) {
        AsyncRequestExecutor.INSTANCE.execute(what, request, listener)
    }
}
