/*
 * Wraps a cached splash bean as a showable ad. The view comes from TDSplashView, and
 * createListener returns the callbacks that view calls on click, skip or timeout, and exposure.
 * Each callback records an event with EventTracker and forwards to the listener returned by
 * getListener, if there is one. When the view reports a proper show, the bean's cache row is
 * deleted so SplashBeanDao no longer returns it.
 */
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
    // lateinit has no initializer, so the view that BaseAd's init creates through onBeanChanged is
    // not cleared when this class's properties are initialized.
    private lateinit var splashView: TDSplashView

    override fun onBeanChanged(bean: TDSplashBean) {
        // A new view is built for every bean change. Reading adView before the first call throws,
        // since splashView is lateinit.
        splashView = TDSplashView(AppContext.getContext(), this)
    }

    override val adView: View
        get() = splashView

    override fun createListener(): SplashAdCallback {
        return object : SplashAdCallback {
            override fun onAdClicked() {
                // track click
                EventTracker.trackAdEvent("CLICK", getBean())
                trackClick(AppContext.getContext())

                getListener()?.onAdClicked()
            }

            override fun onAdDismissed() {

                // track close
                EventTracker.trackAdEvent("CLOSE", getBean())
                getListener()?.onAdDismissed()
            }

            /**
             * Only tracks; the outside listener hears nothing when the view was not visible enough
             * at first show.
             */
            override fun onAdNotFullyShow() {

                // track impression
                EventTracker.trackAdEvent("IMPRESSION", getBean())
            }

            override fun onAdShowed() {
                // delete the cache
                val removed = SplashBeanDao.removeAd(getBean().id, getBean().unitId)
                LogUtil.d("展示成功，删除splash缓存，删除结果为${removed}， placementId: ${getBean().unitId}, unitId: ${getBean().id}")
                // track effective impression
                EventTracker.trackAdEvent("EFFECTIVE_IMPRESSION", getBean())
                trackImpression()
                getListener()?.onAdShowed()
            }

        }
    }
}
