/*
 * Routes NoHttp string responses. A non-200 status goes to onCodeError, bid responses pass through
 * raw, and other bodies are unwrapped from the code/message/data envelope before reaching
 * onRequestSucceed. Transport failures go to onRequestFailed.
 */
package com.td.core.http

import com.td.common.nohttp.rest.OnResponseListener
import com.td.common.nohttp.rest.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON 请求回调抽象类
 *
 * 为 NoHttp 的 OnResponseListener<String> 提供分层实现：
 *  1. 底层处理统一的业务码（code/message/data）逻辑
 *  2. 上层通过 [onRequestSucceed] 获取纯业务数据 data
 *  3. bid 请求不做解析，直接传入原始响应
 */
abstract class JsonResponseCallback : OnResponseListener<String> {
    override fun onStart(what: Int) {
        // 可添加默认 loading 显示逻辑（按需）
    }

    override fun onSucceed(what: Int, response: Response<String>) {
        val responseCode = response.responseCode()
        val resp = response.get()
        if (responseCode != 200) {
            onCodeError(what, response)
            return
        }
        val requestUrl = response.request().url()
        // The bid route is chosen by substring match on the request URL, so any URL containing
        // /sdk/bid skips envelope parsing.
        if (requestUrl.contains("/sdk/bid")) {
            onRequestSucceed(what, response.get())
            return
        }
        try {
            val json = JSONObject(resp)
            // optInt defaults to 0, so a body with no code field counts as success. For example,
            // {"message":"x"} reaches onRequestSucceed with data "", because optString also
            // defaults to empty.
            val code = json.optInt("code")
            val msg = json.optString("message")
            // When data is an object or array, optString returns its JSON text. For example,
            // {"code":0,"data":{"a":1}} passes "{"a":1}".
            val data = json.optString("data")
            if (code == 0) {
                onRequestSucceed(what, data) // 成功回调
            } else {
                onCodeError(what, response) // 业务错误：交由子类处理
            }
        } catch (e: JSONException) {
            onCodeError(what, response)
            e.printStackTrace()
        }
    }

    override fun onFailed(what: Int, response: Response<String>?) {
        onRequestFailed(what, response)
    }

    override fun onFinish(what: Int) {
        // 可添加默认 loading 隐藏逻辑
    }

    /**
     * 业务成功回调（JSON code == 0 时传入 data；bid 请求传入原始响应）
     * @param data 业务数据
     */
    abstract fun onRequestSucceed(what: Int, data: String)

    /**
     * 网络/请求失败（超时、异常等）
     */
    abstract fun onRequestFailed(what: Int, response: Response<String>?)

    /**
     * 业务码错误（JSON 中非 0）、JSON 解析失败或非 HTTP 200
     */
    abstract fun onCodeError(what: Int, response: Response<String>)
}
