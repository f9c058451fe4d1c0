package com.td.core.http

import com.td.common.nohttp.rest.OnResponseListener
import com.td.common.nohttp.rest.Response

/**
 * 非 JSON 请求回调抽象类（如 getAsync）
 */
abstract class StringResponseCallback : OnResponseListener<String> {


    /**
     * Both hooks do nothing by default; subclasses override only the ones they need.
     */
    override fun onStart(what: Int) {
        // 可用于显示 loading，也可重写替代
    }

    override fun onSucceed(what: Int, response: Response<String>) {
        val code: Int = response.responseCode()
        // Only exactly 200 counts as success, so other 2xx codes go to onCodeError. The body is
        // not inspected here.
        if (code != 200) {
            onCodeError(what, response)
        } else {
            onRequestSucceed(what, response) // 注意：传递的是 response 对象，由子类解析
        }
    }

    /**
     * response may be null when no response was received, so implementations must accept null.
     */
    override fun onFailed(what: Int, response: Response<String>?) {
        onRequestFailed(what, response)
    }

    override fun onFinish(what: Int) {
        // 如 hide loading
    }

    /**
     * 成功时回调（响应体由调用方自行解析）
     * @param what 请求标记
     * @param response Response 对象，可 get() 获取原始字符串
     */
    abstract fun onRequestSucceed(what: Int, response: Response<String>)

    /**
     * 网络请求失败
     */
    abstract fun onRequestFailed(what: Int, response: Response<String>?)

    /**
     * HTTP 响应码不是 200
     */
    abstract fun onCodeError(what: Int, response: Response<String>)
}
