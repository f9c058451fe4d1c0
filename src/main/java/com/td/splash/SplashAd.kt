package com.td.splash

import android.view.View
import com.td.common.utils.LogUtil
import com.td.core.base.ad.BaseAd
import com.td.core.cache.entity.TDSplashBean
import com.td.core.context.AppContext
import com.td.core.track.EventTracker
import com.td.out.TDSplash
import com.td.out.TDSplashConfig
import com.td.out.TDSplashEventListener

class SplashAd constructor(bean: TDSplashBean, config: TDSplashConfig) :
    BaseAd<TDSplashBean, TDSplashConfig, TDSplashEventListener>(bean, config),
    TDSplash {
    private var adView: TDSplashView? = null

    /**
     * Each bean change builds a new view. getAdView returns the one built last.
     */
    override fun onBeanChanged(bean: TDSplashBean) {
        adView = TDSplashView(AppContext.context, this)
    }

    override fun getAdView(): View {
        // This throws if called before onBeanChanged has run.
        return adView!!
    }

    /**
     * Each call returns a new callback object. It holds no state, so repeated calls behave the
     * same.
     */
    override fun createListener(): SplashAdCallback {
        return object : SplashAdCallback {
            override fun onAdClicked() {
                // track click
                EventTracker.trackAdEvent("CLICK", bean)
                trackClick(AppContext.context)

                listener?.onAdClicked()
            }

            override fun onAdDismissed() {

                // track close
                EventTracker.trackAdEvent("CLOSE", bean)
                listener?.onAdDismissed()
            }

            /**
             * A partial show only records IMPRESSION. It skips the cache delete, trackImpression
             * and the listener.
             */
            override fun onAdNotFullyShow() {

                // track impression
                EventTracker.trackAdEvent("IMPRESSION", bean)
            }

            /**
             * A full show removes the cached bean so it is not served again, then records the
             * effective impression.
             */
            override fun onAdShowed() {
                // delete the cache
                val removeAd = SplashBeanDao.removeAd(bean.id, bean.unitId)
                LogUtil.d("展示成功，删除splash缓存，删除结果为${removeAd}， placementId: ${bean.unitId}, unitId: ${bean.id}")
                // track effective impression
                EventTracker.trackAdEvent("EFFECTIVE_IMPRESSION", bean)
                trackImpression()
                listener?.onAdShowed()
            }

        }
    }
}
