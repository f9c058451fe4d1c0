/*
 * Stand-in for the SDK's ad backend: a small HTTP server on 127.0.0.1 that serves the contract the
 * SDK's code implies (config, bid, event/crash/feedback/reward-callback posts, trackers, media)
 * from the data files in resources/stub-backend, and keeps every request it receives.
 */
package com.td.stub.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import org.json.JSONObject

/**
 * Start with [start], point the SDK at [configUrl] (system property `td.config.url`), read what
 * the SDK sent with [requests], stop with [stop].
 *
 * Paths: POST [CONFIG_PATH] answers the config; POST [BID_PATH] answers the ad of the body's
 * `placementId`, or 204; POST /sdk/event/report, /sdk/crash/report, /sdk/feedBack/report,
 * /sdk/reward/callback and any /track/... answer `{"code":0}`; GET /media/<file> serves the media;
 * /landing/... answers a one-line HTML page.
 *
 * @param verbose print each received request to stdout
 */
class StubBackend(private val verbose: Boolean = false) {

    /**
     * One request as received; [path] has no query, [body] is the text ("" when none).
     */
    data class ReceivedRequest(val method: String, val path: String, val query: String?, val body: String)

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val received = CopyOnWriteArrayList<ReceivedRequest>()

    /**
     * Every answer waits this long first, e.g. to make the SDK time out.
     */
    @Volatile
    var delayMillis: Long = 0

    val port: Int
        get() = server!!.address.port

    /**
     * e.g. http://127.0.0.1:40123, no trailing slash
     */
    val baseUrl: String
        get() = "http://127.0.0.1:$port"

    val configUrl: String
        get() = baseUrl + CONFIG_PATH

    /**
     * Binds 127.0.0.1 on [port] (0 picks a free one) and starts serving.
     */
    fun start(port: Int = 0): StubBackend {
        val pool = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "stub-backend").apply { isDaemon = true }
        }
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/") { exchange -> handle(exchange) }
        httpServer.executor = pool
        httpServer.start()
        server = httpServer
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /**
     * All requests received so far, oldest first.
     */
    fun requests(): List<ReceivedRequest> = received.toList()

    /**
     * The requests received on [path] (exact match, no query).
     */
    fun requests(path: String): List<ReceivedRequest> = received.filter { it.path == path }

    fun clearRequests() {
        received.clear()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            received.add(ReceivedRequest(exchange.requestMethod, path, exchange.requestURI.rawQuery, body))
            if (verbose) {
                println("${exchange.requestMethod} $path $body")
            }
            if (delayMillis > 0) {
                Thread.sleep(delayMillis)
            }
            when {
                path == CONFIG_PATH -> send(exchange, 200, "application/json", configAnswer().toByteArray())
                path == BID_PATH -> {
                    val ad = bidAnswer(body)
                    if (ad == null) {
                        exchange.sendResponseHeaders(204, -1)
                    } else {
                        send(exchange, 200, "application/json", ad.toByteArray())
                    }
                }
                path in REPORT_PATHS || path.startsWith("/track/") ->
                    send(exchange, 200, "application/json", """{"code":0}""".toByteArray())
                path.startsWith("/media/") -> {
                    val bytes = resource("media/" + path.removePrefix("/media/"))
                    if (bytes == null) {
                        exchange.sendResponseHeaders(404, -1)
                    } else {
                        val type = if (path.endsWith(".mp4")) "video/mp4" else "image/png"
                        send(exchange, 200, type, bytes)
                    }
                }
                path.startsWith("/landing/") ->
                    send(exchange, 200, "text/html", "<html><body>$path</body></html>".toByteArray())
                else -> exchange.sendResponseHeaders(404, -1)
            }
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, code: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "$contentType; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /**
     * The config envelope; each placement inherits the top-level keys it does not set itself.
     */
    private fun configAnswer(): String {
        val config = JSONObject(dataText()).getJSONObject("config")
        val placements = config.getJSONArray("placementList")
        for (i in 0 until placements.length()) {
            val placement = placements.getJSONObject(i)
            for (key in config.keys()) {
                if (key != "placementList" && !placement.has(key)) {
                    placement.put(key, config.get(key))
                }
            }
        }
        return JSONObject().put("code", 0).put("message", "").put("data", config).toString()
    }

    /**
     * The raw ad JSON for the body's placementId with a fresh id (the request's id) and the price
     * encrypted, or null when there is no ad for it.
     */
    private fun bidAnswer(body: String): String? {
        val request = JSONObject(body.ifEmpty { "{}" })
        val ads = JSONObject(dataText()).getJSONObject("ads")
        val ad = ads.optJSONObject(request.optString("placementId")) ?: return null
        ad.put("id", request.optString("id").ifEmpty { UUID.randomUUID().toString() })
        ad.put("bidid", ad.optString("bidid") + "-" + UUID.randomUUID())
        ad.put("price", encryptPrice(ad.getString("price")))
        val vastFile = ad.remove("vastFile") as String?
        if (vastFile != null) {
            ad.put("videoVast", resource(vastFile)!!.toString(Charsets.UTF_8).replace(BASE, baseUrl))
        }
        return ad.toString()
    }

    /**
     * RSA (PKCS#1 v1.5) with the public key in resources, then Base64; the SDK's RsaDecryptor
     * holds the private key.
     */
    private fun encryptPrice(price: String): String {
        val keyText = resource("price-public-key.txt")!!.toString(Charsets.UTF_8).trim()
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(keyText)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.getEncoder().encodeToString(cipher.doFinal(price.toByteArray(Charsets.UTF_8)))
    }

    /**
     * The data file with [BASE] replaced by this server's base URL.
     */
    private fun dataText(): String = resource("backend.json")!!.toString(Charsets.UTF_8).replace(BASE, baseUrl)

    private fun resource(name: String): ByteArray? =
        StubBackend::class.java.getResourceAsStream("/stub-backend/$name")?.use { it.readBytes() }

    companion object {
        const val CONFIG_PATH = "/sdk/config/init"
        const val BID_PATH = "/sdk/bid"
        const val EVENT_PATH = "/sdk/event/report"
        const val CRASH_PATH = "/sdk/crash/report"
        const val FEEDBACK_PATH = "/sdk/feedBack/report"
        const val REWARD_CALLBACK_PATH = "/sdk/reward/callback"

        /** Banner with HTML adm, auto refresh every 30 s. */
        const val BANNER = "banner_html"
        /** Splash image. */
        const val SPLASH = "splash_image"
        /** Interstitial with HTML adm. */
        const val INTERSTITIAL_HTML = "interstitial_html"
        /** Interstitial with a VAST video. */
        const val INTERSTITIAL_VIDEO = "interstitial_video"
        /** Rewarded VAST video, server callback on. */
        const val REWARD_VIDEO = "reward_video"
        /** In the placement list, but the bid answers 204. */
        const val NO_FILL = "no_fill"

        private const val BASE = "{base}"
        private val REPORT_PATHS = setOf(EVENT_PATH, CRASH_PATH, FEEDBACK_PATH, REWARD_CALLBACK_PATH)

        /**
         * Runs the stand-in until killed; the first argument is the port (default 0, any free one).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StubBackend(verbose = true).start(args.firstOrNull()?.toInt() ?: 0)
            println("Stub backend on ${backend.baseUrl}; config URL ${backend.configUrl}")
            Thread.currentThread().join()
        }
    }
}
