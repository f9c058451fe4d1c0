/*
 * Stand-in for the NoHttp HTTP client library: a request whose answer is the body text.
 */
package com.td.common.nohttp.rest

import com.td.common.nohttp.RequestMethod

class StringRequest(url: String, method: RequestMethod) : Request<String>(url, method) {
    override fun parseResponse(body: ByteArray): String = String(body, Charsets.UTF_8)
}
