/*
 * Stand-in for the NoHttp HTTP client library: runs a request on the calling thread.
 */
package com.td.common.nohttp.rest

import com.td.common.nohttp.Logger
import com.td.common.nohttp.NoHttp
import com.td.common.nohttp.RequestMethod
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

enum class SyncRequestExecutor {
    INSTANCE;

    /**
     * Sends the request, retrying IO errors as many times as [NoHttp] was configured with. Never
     * throws: without an answer the response has code 0 and carries the exception.
     */
    fun <T> execute(request: Request<T>): Response<T> {
        var attempt = 0
        while (true) {
            try {
                return send(request)
            } catch (e: IOException) {
                Logger.d("${request.method} ${request.url()} failed: $e")
                if (request.canceled || attempt++ >= NoHttp.retryCount) {
                    return Response(request, 0, request.parseResponse(ByteArray(0)), e)
                }
            }
        }
    }

    private fun <T> send(request: Request<T>): Response<T> {
        val connection = URL(request.url()).openConnection() as HttpURLConnection
        request.connection = connection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.requestMethod = request.method.name
            if (request.method == RequestMethod.POST) {
                val body = (request.body ?: "").toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            Logger.d("${request.method} ${request.url()} -> $code")
            return Response(request, code, request.parseResponse(bytes))
        } finally {
            connection.disconnect()
            request.connection = null
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
    }
}
