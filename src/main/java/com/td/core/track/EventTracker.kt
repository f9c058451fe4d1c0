/*
 * Sends analytics events and third-party tracking URLs as async POSTs. The four track methods each
 * build a map with eventType, applicationId and timestamp plus their own ids, and post it to the
 * init strategy's trackUrl or a fixed default. The advertising id is added only when
 * hasFullConsent is true. reportUrl and reportUrls post with no parameters to URLs they are given
 * and only log the outcome. No request is retried.
 */
package com.td.core.track

import com.td.common.nohttp.rest.Response
import com.td.common.utils.DeviceUtil
import com.td.common.utils.LogUtil
import com.td.core.TDSDK
import com.td.core.base.bean.AdBean
import com.td.core.cache.entity.StrategyBean
import com.td.core.context.AppContext
import com.td.core.http.HttpHelper
import com.td.core.http.JsonResponseCallback
import com.td.core.http.StringResponseCallback
import com.td.core.setting.StrategyManager

object EventTracker {

    /**
     * 上报三方地址，失败不重试
     */
    fun reportUrl(trackUrl: String) {
        // An empty URL is skipped silently; no other check is made.
        if (trackUrl.isEmpty()) {
            return
        }
        HttpHelper.postAsync(trackUrl, null, TrackUrlCallback(trackUrl))
    }

    fun trackEvent(eventType: String) {
        // If the strategy is null or it has no trackUrl, the default endpoint is used; the other
        // track methods resolve the URL the same way.
        val strategy: StrategyBean? = StrategyManager.getInitStrategy()
        val trackUrl: String = strategy?.trackUrl ?: "https://event-server.adsdk.example/sdk/event/report"
        val params: MutableMap<String, Any> = HashMap()
        params["eventType"] = eventType
        // applicationId is sent as an empty string when the SDK config is null.
        params["applicationId"] = TDSDK.getTDConfig()?.appId ?: ""
        params["timestamp"] = System.currentTimeMillis()
        // The advertising id is sent only when all three consent flags are set; otherwise the key
        // is left out entirely.
        if (hasFullConsent()) {
            params["ifa"] = DeviceUtil.getAdvertisingId(AppContext.getContext())
        }
        HttpHelper.postAsync(trackUrl, params, BasicEventCallback())
    }

    /**
     * Sends the same fields as trackEvent plus placementId.
     */
    fun trackPlacementEvent(eventType: String, unitId: String) {
        val strategy: StrategyBean? = StrategyManager.getInitStrategy()
        val trackUrl: String = strategy?.trackUrl ?: "https://event-server.adsdk.example/sdk/event/report"
        val params: MutableMap<String, Any> = HashMap()
        params["placementId"] = unitId
        params["applicationId"] = TDSDK.getTDConfig()?.appId ?: ""
        params["eventType"] = eventType
        params["timestamp"] = System.currentTimeMillis()
        if (hasFullConsent()) {
            params["ifa"] = DeviceUtil.getAdvertisingId(AppContext.getContext())
        }
        HttpHelper.postAsync(trackUrl, params, PlacementEventCallback())
    }

    /**
     * Adds requestId to the placement fields so the event can be tied to one ad request.
     */
    fun trackRequestEvent(eventType: String, unitId: String, requestId: String) {
        val strategy: StrategyBean? = StrategyManager.getInitStrategy()
        val trackUrl: String = strategy?.trackUrl ?: "https://event-server.adsdk.example/sdk/event/report"
        val params: MutableMap<String, Any> = HashMap()
        params["requestId"] = requestId
        params["placementId"] = unitId
        params["applicationId"] = TDSDK.getTDConfig()?.appId ?: ""
        params["eventType"] = eventType
        params["timestamp"] = System.currentTimeMillis()
        if (hasFullConsent()) {
            params["ifa"] = DeviceUtil.getAdvertisingId(AppContext.getContext())
        }
        HttpHelper.postAsync(trackUrl, params, RequestEventCallback())
    }

    /**
     * The requestId comes from adBean.id, and the bid price and rs are added on top of the
     * request-event fields.
     */
    fun trackAdEvent(eventType: String, adBean: AdBean) {
        val strategy: StrategyBean? = StrategyManager.getInitStrategy()
        val trackUrl: String = strategy?.trackUrl ?: "https://event-server.adsdk.example/sdk/event/report"
        val params: MutableMap<String, Any> = HashMap()
        params["requestId"] = adBean.id
        params["placementId"] = adBean.unitId
        params["applicationId"] = TDSDK.getTDConfig()?.appId ?: ""
        params["eventType"] = eventType
        params["timestamp"] = System.currentTimeMillis()
        params["price"] = adBean.bidPrice
        params["rs"] = adBean.rs
        if (hasFullConsent()) {
            params["ifa"] = DeviceUtil.getAdvertisingId(AppContext.getContext())
        }
        HttpHelper.postAsync(trackUrl, params, AdEventCallback())
    }

    /**
     * Returns false when the config is null or any one of CCPA, COPPA or GDPR is false. Example:
     * CCPA true, COPPA true, GDPR false gives false, so no ifa is sent.
     */
    private fun hasFullConsent(): Boolean {
        val tdConfig = TDSDK.getTDConfig()
        return tdConfig != null && tdConfig.CCPA && tdConfig.COPPA && tdConfig.GDPR
    }

    /**
     * Each non-empty URL gets its own request and callback, so one failure does not stop the rest;
     * an empty list sends nothing.
     */
    fun reportUrls(trackUrls: List<String>) {
        for (item in trackUrls) {
            if (item.isEmpty()) {
                continue
            }
            HttpHelper.postAsync(item, null, TrackUrlListCallback(item))
        }
    }

    /**
     * Captures the URL so each log line names the request it belongs to.
     */
    private class TrackUrlListCallback(private val url: String) : StringResponseCallback() {

        override fun onCodeError(what: Int, response: Response<String>) {
            LogUtil.d("track code error url: $url, response: $response")
        }

        override fun onRequestFailed(what: Int, response: Response<String>?) {
            LogUtil.d("track fail url: $url, response: $response")
        }

        override fun onRequestSucceed(what: Int, response: Response<String>) {
            LogUtil.d("track success $url")
        }
    }

    private class BasicEventCallback : JsonResponseCallback() {

        override fun onCodeError(what: Int, response: Response<String>) {

        }

        override fun onRequestFailed(what: Int, response: Response<String>?) {

        }

        override fun onRequestSucceed(what: Int, data: String) {

        }
    }

    private class AdEventCallback : JsonResponseCallback() {

        override fun onCodeError(what: Int, response: Response<String>) {

        }

        override fun onRequestFailed(what: Int, response: Response<String>?) {

        }

        override fun onRequestSucceed(what: Int, data: String) {

        }
    }

    private class PlacementEventCallback : JsonResponseCallback() {

        override fun onCodeError(what: Int, response: Response<String>) {

        }

        override fun onRequestFailed(what: Int, response: Response<String>?) {

        }

        override fun onRequestSucceed(what: Int, data: String) {

        }
    }

    private class RequestEventCallback : JsonResponseCallback() {

        override fun onCodeError(what: Int, response: Response<String>) {

        }

        override fun onRequestFailed(what: Int, response: Response<String>?) {

        }

        override fun onRequestSucceed(what: Int, data: String) {

        }
    }

    /**
     * A string callback, so the response body is not parsed as JSON before logging.
     */
    private class TrackUrlCallback(private val url: String) : StringResponseCallback() {

        override fun onCodeError(what: Int, response: Response<String>) {
            LogUtil.d("track code error url: $url, response: $response")
        }

        override fun onRequestFailed(what: Int, response: Response<String>?) {
            LogUtil.d("track fail url: $url, response: $response")
        }

        override fun onRequestSucceed(what: Int, response: Response<String>) {
            LogUtil.d("track success $url")
        }
    }

}
