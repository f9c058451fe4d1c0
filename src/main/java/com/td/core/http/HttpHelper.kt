/*
 * Wraps the NoHttp client. A flag guards initialization with three retries, and the helper then
 * sends JSON POST bodies either synchronously or asynchronously, and GET requests with added
 * parameters. Each request method first calls ensureInitialized, so callers that never call
 * initialize still get a working client, with debug logging off and the passed context or the
 * app-wide one. Every request is sent with what = 0.
 */
package com.td.core.http

import android.content.Context
import com.td.common.nohttp.InitializationConfig
import com.td.common.nohttp.Logger
import com.td.common.nohttp.NoHttp
import com.td.common.nohttp.RequestMethod
import com.td.common.nohttp.able.Cancelable
import com.td.common.nohttp.rest.AsyncRequestExecutor
import com.td.common.nohttp.rest.OnResponseListener
import com.td.common.nohttp.rest.StringRequest
import com.td.common.nohttp.rest.SyncRequestExecutor
import com.td.core.context.AppContext
import org.json.JSONObject

/**
 * 网络请求工具类
 */
object HttpHelper {

    private const val TAG = "TDHttpHelper"
    @Volatile
    private var initialized = false

    /**
     * App环境
     */
    interface AppInfo {
        val isDebug: Boolean
        fun getApplicationContext(): Context
    }

    /**
     * 初始化网络库（仅执行一次）
     */
    fun initialize(appInfo: AppInfo) {
        if (!initialized) {
            val config = InitializationConfig.newBuilder(appInfo.getApplicationContext())
                .retry(3) // 网络重试次数
                .build()
            // Only the first initialize call decides logging. Later calls are skipped whole, so
            // their isDebug value has no effect.
            if (appInfo.isDebug) {
                Logger.setDebug(true)
                Logger.setTag(TAG)
            }
            NoHttp.initialize(config)
            initialized = true
        }
    }

    private fun ensureInitialized(context: Context? = null) {
        if (!initialized) {
            initialize(ContextAppInfo(context))
        }
    }

    private class ContextAppInfo(private val context: Context?) : AppInfo {
        override val isDebug: Boolean
            get() = false

        /**
         * Falls back to the app-wide context when the request method was given none. isDebug is
         * fixed to false, so implicit initialization never enables logging.
         */
        override fun getApplicationContext(): Context =
            context ?: AppContext.getContext()

    }

    /**
     * 同步POST请求（无回调）
     *
     * @param url 请求地址
     * @param params 请求参数
     * @param context 上下文
     */
    fun postSync(url: String, params: Map<String, Any?>, context: Context? = null) {
        ensureInitialized(context)
        val request: StringRequest = StringRequest(url, RequestMethod.POST)
        // org.json wraps each map value, so nested maps and collections become nested JSON.
        val jsonObject = JSONObject(params)
        request.setDefineRequestBodyForJson(jsonObject)

        // The response returned by the synchronous executor is discarded, so callers get neither
        // status nor body.
        SyncRequestExecutor.INSTANCE.execute<String>(request)
    }

    /**
     * 异步POST请求（带回调）
     *
     * @param url 请求地址
     * @param params 请求参数
     * @param pCallback 回调
     * @param context 上下文
     * @return 可取消请求的对象
     */
    fun postAsync(
        url: String,
        params: Map<String, Any?>?,
        pCallback: OnResponseListener<String>,
        context: Context? = null
    ): Cancelable {
        ensureInitialized(context)
        val request: StringRequest = StringRequest(url, RequestMethod.POST)
        // Tracker URLs are posted without params, as an empty JSON object.
        val jsonObject = JSONObject(params ?: emptyMap<String, Any?>())
        request.setDefineRequestBodyForJson(jsonObject)
        // The what value is always 0, so a listener shared by several requests cannot tell them
        // apart by what. The returned Cancelable is the only handle for stopping the request.
        return AsyncRequestExecutor.INSTANCE.execute<String>(0, request, pCallback)
    }

    /**
     * GET 异步请求
     */
    fun getAsync(
        url: String,
        map: Map<String, Any>?,
        pCallback: StringResponseCallback,
        context: Context? = null
    ) {
        ensureInitialized(context)
        val request: StringRequest = StringRequest(url, RequestMethod.GET)
        if (map != null) {
            request.add(map)
        }
        // The request is queued with what 0 and no handle is returned, unlike postAsync, so a GET
        // cannot be cancelled through this helper.
        NoHttp.getRequestQueueInstance().add(0, request, pCallback)
    }

}
