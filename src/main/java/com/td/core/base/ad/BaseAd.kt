/*
 * Shared base for ad objects. It keeps the ad bean, load config and listener, and looks up the
 * unit's strategy from StrategyManager at construction. It reports impression and click tracker
 * URLs at most once per instance, decrypts the bid price and opens the click target.
 */
package com.td.core.base.ad

import android.content.Context
import com.td.common.utils.MarketUtil
import com.td.common.utils.RsaDecryptor
import com.td.core.base.bean.AdBean
import com.td.core.base.load.AdLoadConfig
import com.td.core.cache.entity.StrategyBean
import com.td.core.setting.StrategyManager
import com.td.core.track.EventTracker

/**
 * 广告基类
 * @param bean 不同的广告实体类
 */
abstract class BaseAd<Bean : AdBean, Config : AdLoadConfig, EventListener : BaseAdEventListener>(
    bean: Bean,
    config: Config
) :
    Ad<EventListener> {

    // 广告实体
    private var bean: Bean = bean

    // 广告配置
    private val config: Config

    // 事件监听回调
    private var listener: EventListener? = null

    // 总控策略
    private val strategy: StrategyBean?

    private var impressionTracked = false
    /**
     * These flags are never reset, so replacing the bean does not turn reporting back on.
     */
    private var clickTracked = false


    private fun updateBean(bean: Bean) {
        this.bean = bean
        onBeanChanged(bean)
    }

    /**
     * 当bean更新时回调
     */
    protected abstract fun onBeanChanged(bean: Bean)

    /**
     * 获取事件监听回调
     */
    abstract fun createListener(): EventListener?

    /**
     * 获取广告实体
     */
    fun getBean(): Bean {
        return bean
    }

    /**
     * Replaces the bean without calling onBeanChanged or fetching the strategy again, so the
     * strategy stays tied to the constructor's unitId.
     */
    fun setBean(bean: Bean) {
        this.bean = bean
    }

    protected fun getListener(): EventListener? {
        return listener
    }

    /**
     * 获取总控策略
     */
    protected fun getStrategy(): StrategyBean? {
        return strategy
    }

    /**
     * 上报展示
     */
    protected fun trackImpression() {
        if (!impressionTracked) {
            impressionTracked = true
            val trackers = bean.impressionTrackers
            if (trackers != null) {
                EventTracker.reportUrls(trackers)
            }
        }
    }

    /**
     * 广告价格值
     */
    override fun getBidPrice(): Double {
        // Any exception from decryption, or from parsing the result as a Double, gives 0.0.
        try {
            return RsaDecryptor().decrypt(bean.bidPrice).toDouble()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0.0
    }

    /**
     * 设置广告业务回调
     */
    override fun setEventListener(eventListener: EventListener) {
        this.listener = eventListener
    }

    /**
     * 设置广告事件监听回调
     */
    protected fun setListener(listener: EventListener?) {
        this.listener = listener
    }

    fun getConfig(): Config {
        return config
    }

    /**
     * 上报点击
     *
     */
    fun trackClick(context: Context) {

        // Trackers are reported only on the first click, but navigation runs on every call.
        if (!clickTracked) {
            clickTracked = true
            val trackers = bean.clickTrackers
            if (trackers != null) {
                EventTracker.reportUrls(trackers)
            }
        }
        // clickUrl opens in the market, else in a browser; the fallback URL only when neither can.
        if (!MarketUtil.openMarket(context, bean.clickUrl) && !MarketUtil.openUrl(context, bean.clickUrl)) {
            MarketUtil.openUrl(context, bean.fallbackUrl)
        }
    }


    init {

        this.config = config

        // onBeanChanged is called here, during construction, before any subclass property
        // initializers have run.
        updateBean(bean)

        // Reads unitId after updateBean so the strategy matches the stored bean; the result may be
        // null.
        strategy = StrategyManager.getStrategy(this.bean.unitId)
    }
}
