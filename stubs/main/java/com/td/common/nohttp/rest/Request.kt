/*
 * Stand-in for the NoHttp HTTP client library: a request and its settings.
 */
package com.td.common.nohttp.rest

import com.td.common.nohttp.RequestMethod
import com.td.common.nohttp.able.Cancelable
import java.net.HttpURLConnection
import java.net.URLEncoder
import org.json.JSONObject

/**
 * A request whose answer body is turned into [T] by [parseResponse].
 */
abstract class Request<T>(private val url: String, internal val method: RequestMethod) : Cancelable {
    private val params = LinkedHashMap<String, Any>()

    /**
     * JSON body; null sends an empty body.
     */
    internal var body: String? = null
        private set

    @Volatile
    internal var canceled = false
        private set

    @Volatile
    internal var connection: HttpURLConnection? = null

    /**
     * Adds parameters, sent in the query string.
     */
    fun add(params: Map<String, Any>) {
        this.params.putAll(params)
    }

    fun setDefineRequestBodyForJson(json: JSONObject) {
        body = json.toString()
    }

    /**
     * The URL with the added parameters in its query string.
     */
    fun url(): String {
        if (params.isEmpty()) {
            return url
        }
        val query = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
        }
        return url + (if (url.contains('?')) "&" else "?") + query
    }

    override fun cancel() {
        canceled = true
        connection?.disconnect()
    }

    internal abstract fun parseResponse(body: ByteArray): T
}
