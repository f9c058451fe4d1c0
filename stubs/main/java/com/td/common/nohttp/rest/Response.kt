/*
 * Stand-in for the NoHttp HTTP client library: the answer to a request.
 */
package com.td.common.nohttp.rest

/**
 * @property exception the IO error or timeout when no answer came; then the code is 0 and the
 * body empty
 */
class Response<T> internal constructor(
    private val request: Request<T>,
    private val code: Int,
    private val result: T,
    internal val exception: Exception? = null
) {
    /**
     * The HTTP status code, any value the server sent (0 when no answer came).
     */
    fun responseCode(): Int = code

    /**
     * The parsed body; an empty one for 204 or an error.
     */
    fun get(): T = result

    fun request(): Request<T> = request
}
