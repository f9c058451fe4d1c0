/*
 * Holds the SDK strategy configs in an in-memory map keyed by unitId and fills it in one of two
 * ways. If the expiry timestamp stored in shared preferences is still in the future, the map is
 * filled from StrategyDao. Otherwise the map is filled from an async POST to the init endpoint.
 * Until initSettings has filled the map, getStrategy and getInitStrategy return null. A successful
 * response goes through cacheConfig, which writes every bean to both the DAO and the map and then
 * stores a new expiry. A main-thread timeout races the request, and every response path clears the
 * handler's pending messages before calling back.
 */
package com.td.core.setting

import android.os.Handler
import android.os.Looper
import com.td.common.nohttp.able.Cancelable
import com.td.common.nohttp.rest.Response
import com.td.common.utils.LogUtil
import com.td.common.utils.SpUtil
import com.td.core.cache.dao.StrategyDao
import com.td.core.cache.entity.StrategyBean
import com.td.core.context.AppContext
import com.td.core.constants.TDConst
import com.td.core.http.CommonParams
import com.td.core.http.HttpHelper
import com.td.core.http.JsonResponseCallback
import org.json.JSONException
import org.json.JSONObject

object StrategyManager {

    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread; the response
     * callbacks clear every message on it by passing a null token.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Init request timeout in milliseconds, i.e. 8 seconds.
     */
    private val timeoutMillis = 8000L

    /**
     * 当前全局内存缓存，根据是否过期灵活替换
     * key为unitId
     */
    private val strategyMap: HashMap<String, StrategyBean> = HashMap()

    /**
     * 初始化SDK接口还是否有效
     */
    private fun isCacheValid(): Boolean {
        // The 0L default means no expiry was ever stored, which makes the comparison below false
        // and forces a request.
        val cacheEffectEndTs = SpUtil.getLong(
            AppContext.getContext(),
            TDConst.PrefKeys.NAME,
            TDConst.PrefKeys.STRATEGY_CACHE_END_TIME,
            0L
        )
        // Strict comparison, so the cache counts as expired at exactly the stored end timestamp.
        val isCacheValid = System.currentTimeMillis() < cacheEffectEndTs
        if (cacheEffectEndTs == 0L) {
            // 首次
            LogUtil.d("SDK策略未缓存，需要重新请求初始化接口")
        } else {
            LogUtil.d("已有SDK策略缓存，缓存有效时间戳为$cacheEffectEndTs")
            if (isCacheValid) {
                LogUtil.d("SDK策略缓存未过期，使用缓存完成初始化")
            } else {
                LogUtil.d("SDK策略缓存已过期，需要重新请求初始化接口获取新的策略")
            }
        }
        return isCacheValid
    }

    fun getInitStrategy(): StrategyBean? {
        // Looks up the map entry keyed "init"; it exists only if a parsed bean carried that
        // unitId.
        return getStrategy("init")
    }

    /**
     * /sdk/config/init
     * 缓存所有策略配置，全局根据unitId筛选可用的策略
     */
    private fun cacheConfig(resp: String) {
        // Malformed JSON throws here, before anything is written, so the DAO, the map and the
        // expiry stay unchanged and the caller reports failure.
        val json = JSONObject(resp)
        // 初始化接口
        val initStrategy = StrategyBean()
        // The whole top-level response object is parsed as the init strategy itself.
        initStrategy.parseFromJson(resp)
        StrategyDao.addOrUpdateStrategy(initStrategy)
        // A later bean with the same unitId, including a placement, overwrites this map entry.
        strategyMap[initStrategy.unitId] = initStrategy
        // 广告位接口列表
        val placementList = json.optJSONArray("placementList")
        placementList?.let {
            for (i in 0 until it.length()) {
                // Each array element is turned back into a string and parsed on its own.
                val placement = it.get(i).toString()
                val placementStrategy = StrategyBean()
                placementStrategy.parseFromJson(placement)
                StrategyDao.addOrUpdateStrategy(placementStrategy)
                strategyMap[placementStrategy.unitId] = placementStrategy
            }
        }
        // 缓存有效时间，分钟转换成毫秒
        val cacheDuration =
            json.optInt("configEffectiveDuration") * 60 * 1000L
        val cacheEffectEndTs = System.currentTimeMillis() + cacheDuration
        // The expiry is written last, so if parsing throws earlier the old expiry is kept.
        SpUtil.putLong(
            AppContext.getContext(),
            TDConst.PrefKeys.NAME,
            TDConst.PrefKeys.STRATEGY_CACHE_END_TIME,
            cacheEffectEndTs
        )
    }

    /**
     * 初始化所有sdk配置策略
     * 如果已有缓存则不请求接口
     * 超时直接初始化失败
     */
    fun initSettings(appId: Int, loaderCallback: SettingInitCallback) {
        // 如果本地没有缓存，那么必须加载一次配置接口
        // With a valid cache, the map is rebuilt from the DAO and success is reported
        // synchronously. No request is made.
        if (isCacheValid()) {
            // The map is not cleared first; entries already present stay unless a DAO bean has the
            // same unitId.
            val strategyList = StrategyDao.getAllStrategy()
            strategyList.forEach {
                strategyMap[it.unitId] = it
            }
            // Success is reported synchronously on the caller's thread, before initSettings
            // returns.
            loaderCallback.onSettingInitSuccess()
        } else {
            // The system property td.config.url points runs and tests at the backend stand-in.
            val configUrl = System.getProperty("td.config.url") ?: TDConst.Endpoints.INIT
            val params = CommonParams.getAppParams(appId)
            // The returned Cancelable is kept so the timeout can abort the request.
            val request = HttpHelper.postAsync(
                configUrl, params,
                StrategyInitCallback(loaderCallback)
            )
            // 初始化策略超时限制
            mainHandler.postDelayed({ cancelAndFail(request, loaderCallback) }, timeoutMillis)
        }
    }

    private fun cancelAndFail(request: Cancelable, loaderCallback: SettingInitCallback) {
        request.cancel()
        loaderCallback.onSettingInitFail()
    }

    /**
     * There is no expiry check here; it returns whatever the map currently holds, or null.
     */
    fun getStrategy(unitId: String): StrategyBean? {
        return strategyMap[unitId]
    }


    /**
     * Every path removes the pending timeout before reporting, so the timeout cannot also deliver
     * a result.
     */
    private class StrategyInitCallback(private val loaderCallback: SettingInitCallback) :
        JsonResponseCallback() {

        override fun onCodeError(what: Int, response: Response<String>) {

            // 清空初始化超时消息
            mainHandler.removeCallbacksAndMessages(null)
            loaderCallback.onSettingInitFail()
        }

        override fun onRequestFailed(what: Int, response: Response<String>?) {
            // 清空初始化超时消息
            mainHandler.removeCallbacksAndMessages(null)
            loaderCallback.onSettingInitFail()
        }

        override fun onRequestSucceed(what: Int, data: String) {
            try {
                // Success is reported only after cacheConfig has stored everything; a
                // JSONException reports failure instead.
                cacheConfig(data)
                // 清空初始化超时消息
                mainHandler.removeCallbacksAndMessages(null)
                loaderCallback.onSettingInitSuccess()
            } catch (e: JSONException) {
                // 清空初始化超时消息
                mainHandler.removeCallbacksAndMessages(null)
                loaderCallback.onSettingInitFail()
            }
        }
    }

    /**
     * SDK初始化策略接口加载回调
     */
    interface SettingInitCallback {

        /**
         * SDK初始化成功
         */
        fun onSettingInitSuccess()

        /**
         * SDK初始化失败
         */
        fun onSettingInitFail()
    }
}
