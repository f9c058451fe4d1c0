/*
 * Stand-in for the NoHttp HTTP client library: handle of a running request.
 */
package com.td.common.nohttp.able

interface Cancelable {
    /**
     * Stops the request; its listener is called no more.
     */
    fun cancel()
}
