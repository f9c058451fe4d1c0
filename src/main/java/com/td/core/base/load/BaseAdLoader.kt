/*
 * Runs one placement's ad load. load() checks SDK initialization, the id and the current state,
 * then marks the placement PROGRESS. It then prepares a valid cached bean or posts a bid request.
 * Each path arms a timeout from config and cancels it when it finishes, and results go through
 * handleLoadSuccess or handleLoadFailure, which set the state, report events and call the
 * listener. Load state lives in the controller's static map keyed by placement id, so loaders with
 * the same id share it. Subclasses supply dao and parseAd and may override loadAd and
 * getExtraParams.
 */
package com.td.core.base.load

import com.td.common.nohttp.rest.Response
import com.td.common.tools.ThreadUtils
import com.td.common.utils.LogUtil
import com.td.core.TDError
import com.td.core.TDSDK
import com.td.core.base.bean.AdBean
import com.td.core.constants.AdState
import com.td.core.http.CommonParams
import com.td.core.http.HttpHelper
import com.td.core.http.JsonResponseCallback
import com.td.core.setting.StrategyManager
import com.td.core.track.EventTracker
import java.util.UUID

/**
 * 广告加载器
 */
abstract class BaseAdLoader<Bean : AdBean, Config : AdLoadConfig, Dao : AdDao<Bean>> : AdLoadController {

    /**广告位id*/
    protected val placementId: String

    /**广告加载配置*/
    protected val config: Config

    /**广告加载回调*/
    protected val listener: LoaderLoadListener<Bean>

    /**广告加载锁*/
    private val lock = Any()

    /**是否超时了*/
    private var timedOut = false

    /**
     * 广告缓存dao
     *
     */
    protected abstract val dao: Dao

    /**
     * 广告加载器加载事件回调
     *
     */
    interface LoaderLoadListener<Bean : AdBean> {
        /**
         * 广告加载成功
         *
         * @param bean 广告对象
         */
        fun onLoaderLoadSuccess(bean: Bean)

        /**
         * 错误事件回调
         *
         * @param msg   错误信息
         * @param error 错误
         */
        fun onLoaderLoadFail(msg: String, error: TDError)
    }

    constructor(unitId: String, config: Config, loaderListener: LoaderLoadListener<Bean>) {
        placementId = unitId
        this.config = config
        listener = loaderListener
    }

    /**
     * 加载广告
     *
     */
    open fun load() {
        // Reset so this load's results are delivered even if the previous load timed out.
        timedOut = false
        //上报广告开始请求
        EventTracker.trackPlacementEvent( if (isRefreshing) "REFRESH" else "LOAD", placementId)
        val isInitialized = TDSDK.isInitialized()

        // These early failures happen before PROGRESS is set; handleLoadFailure still records FAIL
        // for them.
        if (!isInitialized) {
            handleLoadFailure(TDError.SDK_HAS_NOT_BEEN_INITIALIZED)
            return
        }

        if (placementId.isEmpty()) {
            //广告位Id为空
            handleLoadFailure(TDError.PLACEMENT_ID_IS_EMPTY)
            return
        }

        // Quick check outside the lock; AD_IS_LOADING keeps the running load's PROGRESS state,
        // because handleLoadFailure does not set FAIL for that error.
        if (isLoading(placementId)) {
            //广告位加载中
            handleLoadFailure(TDError.AD_IS_LOADING)
            return
        }

        //广告加载状态设置为加载中
        synchronized(lock) {
            // Checked again under the lock so that two calls on this loader that both pass the
            // first check cannot both set PROGRESS.
            if (isLoading(placementId)) {
                handleLoadFailure(TDError.AD_IS_LOADING)
                return
            }
            setLoadState(placementId, AdState.PROGRESS)
        }

        val cachedAd = loadCachedAd()
        if (cachedAd != null) {
            EventTracker.trackAdEvent("AD_LOAD_CACHE", cachedAd)
            //缓存中有广告对象 设置加载超时
            scheduleTimeout(placementId, cachedAd.id, config.adTimeOut * 1000L)
            // Here the timer covers only loadAd preparation; adTimeOut 3 arms a 3000 ms timer
            // keyed by the cached ad's id.
            loadAd(cachedAd, { loadedAd ->
                cancelTimeout(placementId)
                handleLoadSuccess(loadedAd)
            }, { error, isStreamOpenFail ->
                cancelTimeout(placementId)
                // After a stream open failure the cached ad stays stored; any other failure
                // deletes it.
                if (!isStreamOpenFail) {
                    dao.removeAd(cachedAd.id, cachedAd.unitId)
                }
                // The ad id is reported in place of a request id.
                handleLoadFailure(error, cachedAd.id)
            })
        } else {
            requestNewAd()
        }
    }


    /**
     * 从本地获取缓存好的Ad对象
     *
     * @return 从本地缓存中获取到的AdBean 获取不到返回null
     */
    private fun loadCachedAd(): Bean? {
        // An expired cached bean is deleted so the next load does not find it again.
        val cachedAd = dao.getAdByUnitId(placementId)
        if (cachedAd != null) {
            LogUtil.d("从缓存中获取到placementId为 $placementId 的广告对象，他的缓存有效时间戳为${cachedAd.cacheEndTime}")
            return if (cachedAd.isValid) {
                LogUtil.d("此缓存有效，可以直接使用")
                cachedAd
            } else {
                // 缓存已经过期，我们需要向服务器重新请求新的广告
                LogUtil.d("此缓存无效，需要重新请求")
                dao.removeAd(cachedAd.id, cachedAd.unitId)
                null
            }
        }
        LogUtil.d("未从缓存中获取到placementId为 $placementId 的广告对象，需要请求广告接口")
        return null

    }

    /**
     * 从网络重新拉去广告
     */
    private fun requestNewAd() {
        // The bid URL comes from the init strategy; without one the load fails as uninitialized.
        val initStrategy = StrategyManager.getInitStrategy()
        if (initStrategy != null) {
            // Placement id joined directly to a random UUID, with no separator.
            val requestId = generateRequestId()
            //统计上报广告请求
            EventTracker.trackRequestEvent("REQUEST", placementId, requestId)
            HttpHelper.postAsync(initStrategy.bidUrl, CommonParams.mergeParams(buildRequestBody(requestId)), object : JsonResponseCallback() {
                override fun onCodeError(what: Int, response: Response<String>) {
                    cancelTimeout(placementId)
                    // A 204 code is reported as no content; any other code is reported as a
                    // network error.
                    if (response.responseCode() == 204){
                        handleLoadFailure(TDError.AD_NO_CONTENT, requestId)
                        return
                    }
                    handleLoadFailure(TDError.NETWORK_ERROR, requestId)
                }

                override fun onRequestFailed(what: Int, response: Response<String>?) {
                    cancelTimeout(placementId)
                    handleLoadFailure(TDError.NETWORK_ERROR, requestId)
                }

                override fun onRequestSucceed(what: Int, data: String) {
                    val dataBean = parseAd(data)
                    //统计上报广告请求响应
                    EventTracker.trackAdEvent("RESPONSE", dataBean)
                    // A bean that fails isValid is not saved and is reported as no content.
                    if (dataBean.isValid) {
                        // 保存新的缓存
                        dao.saveAd(dataBean, dataBean.id, dataBean.unitId)
                        loadAd(dataBean, { loadedAd ->
                            cancelTimeout(placementId)
                            handleLoadSuccess(loadedAd)
                        }, { error, isStreamOpenFail ->
                            cancelTimeout(placementId)
                            if (!isStreamOpenFail) {
                                dao.removeAd(dataBean.id, dataBean.unitId)
                            }
                            handleLoadFailure(error, dataBean.id)
                        })
                    } else {
                        cancelTimeout(placementId)
                        handleLoadFailure(TDError.AD_NO_CONTENT, requestId)
                    }
                }
            })

            //请求广告超时设置时间
            scheduleTimeout(placementId, requestId, config.adTimeOut * 1000L)
        } else {
            handleLoadFailure(TDError.SDK_HAS_NOT_BEEN_INITIALIZED)
        }

    }


    /**
     * 加载广告
     *
     * @param bean           广告模型
     * @param successCallback 成功
     * @param failCallback    失败 是否流打不开
     */
    open fun loadAd(bean: Bean, successCallback: (Bean) -> Unit, failCallback: (TDError, Boolean) -> Unit) {
        // Default: no preparation, so success is reported at once on the calling thread.
        successCallback(bean)
    }


    /**
     * 生成请求Id
     *
     * @return 请求Id
     */
    private fun generateRequestId(): String {
        return placementId + UUID.randomUUID()
    }


    /**
     * 封装请求参数
     *
     * @return 请求参数
     */
    private fun buildRequestParams(requestId: String): MutableMap<String, Any?> {
        // Starts from the common params; id and placementId replace any entries with the same
        // keys.
        val params = CommonParams.getCommonParams()
        params["id"] = requestId
        params["placementId"] = placementId
        return params
    }

    /**
     * 拓展请求参数
     *
     * @return 扩展参数
     */
    protected open fun getExtraParams(): Map<String, Any>? {
        return null
    }

    /**
     * 构建请求体
     *
     * @param requestId 请求id
     * @return 请求参数
     */
    private fun buildRequestBody(requestId: String): MutableMap<String, Any?> {
        val params = buildRequestParams(requestId)
        val extraParams = getExtraParams()
        if (extraParams != null) {
            // Extra params go in last and replace request params with the same keys.
            params.putAll(extraParams)
        }
        return params
    }

    /**
     * 解析广告数据
     *
     * @param data 接口返回数据
     * @return 广告对象
     */
    protected abstract fun parseAd(data: String): Bean

    /**
     * 请求超时回调
     *
     * @param unitId 广告位id
     * @param requestId    请求id
     */
    override fun onTimeout(unitId: String, requestId: String) {
        // The base call sets the placement to TIMEOUT. Until the next load(), handleLoadSuccess and
        // handleLoadFailure on this instance return at once, so a late response does not notify
        // the listener a second time.
        super.onTimeout(unitId, requestId)
        LogUtil.d("广告请求超时了，placementId: $unitId, requestId: $requestId")
        // Set after the state becomes TIMEOUT, so later results from this load are dropped.
        timedOut = true
        EventTracker.trackRequestEvent(if (isRefreshing) "REFRESH_TIME_OUT" else "LOAD_TIME_OUT", unitId, requestId)
        // The listener is called directly rather than through handleLoadFailure, so the state
        // stays TIMEOUT and no fail event is sent.
        listener.onLoaderLoadFail(TDError.AD_REQUEST_TIMEOUT.msg, TDError.AD_REQUEST_TIMEOUT)
    }


    /**
     * 处理加载成功
     *
     * @param bean 广告对象
     */
    protected open fun handleLoadSuccess(bean: Bean) {

        // Drops a success that arrives after the timeout.
        if (timedOut) return

        // 广告加载状态设置为成功
        setLoadState(placementId, AdState.SUCCESS)
        // 统计上报广告请求成功
        EventTracker.trackAdEvent(if (isRefreshing) "REFRESH_SUCCESS" else "LOAD_SUCCESS", bean)
        LogUtil.d("广告请求成功，placementId: ${bean.unitId}, requestId: ${bean.id}" )
        // Success reaches the listener through ThreadUtils.post, while failures are delivered on
        // the current thread.
        ThreadUtils.post {
            notifyLoadSuccess(bean)
        }
    }

    /**
     * 通知加载成功
     *
     * @param bean 广告对象
     */
    private fun notifyLoadSuccess(bean: Bean) {
        listener.onLoaderLoadSuccess(bean)
    }

    /**
     * 处理加载失败
     *
     * @param error 错误
     * @param requestId   请求id
     */
    protected open fun handleLoadFailure(error: TDError, requestId: String? = null) {
        // Drops a failure that arrives after the timeout.
        if (timedOut) return

        if (error != TDError.AD_IS_LOADING) {
            setLoadState(placementId, AdState.FAIL)
        }
        // 统计上报广告请求失败
        val failEvent = if (!isRefreshing) "LOAD_FAIL" else "REFRESH_FAIL"
        // A null request id means an early placement-level failure; otherwise the event is tied to
        // the request or ad id.
        if (requestId == null){
            EventTracker.trackPlacementEvent(failEvent, placementId)
        }else{
            EventTracker.trackRequestEvent(failEvent, placementId, requestId)
        }
        LogUtil.d("广告请求失败了，placementId: $placementId, requestId: $requestId， error: ${error.msg}")
        listener.onLoaderLoadFail(error.msg, error)
    }

    /**
     * 当前是否为刷新
     */
    open val isRefreshing: Boolean
        get() = false
}
