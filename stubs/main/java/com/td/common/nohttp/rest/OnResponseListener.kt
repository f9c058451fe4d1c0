/*
 * Stand-in for the NoHttp HTTP client library: callbacks of an asynchronous request, called on the
 * main thread.
 */
package com.td.common.nohttp.rest

interface OnResponseListener<T> {
    fun onStart(what: Int)

    /**
     * An answer came, whatever its HTTP status code.
     */
    fun onSucceed(what: Int, response: Response<T>)

    /**
     * No answer came (IO error or timeout, after the retries).
     */
    fun onFailed(what: Int, response: Response<T>?)

    fun onFinish(what: Int)
}
