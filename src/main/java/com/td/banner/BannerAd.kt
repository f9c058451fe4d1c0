/*
 * Ties one banner ad to its view and its timed refresh. The first bean builds a TDBannerView
 * through onBeanChanged, and each bean the refresh loader later delivers is stored with setBean
 * and pushed into that same view by reload. The view's events come back through listeners from
 * createListener, which track them, pass them to the app's listener and pause or resume refresh.
 */
package com.td.banner

import android.view.View
import com.td.common.utils.LogUtil
import com.td.core.TDError
import com.td.core.base.ad.BaseAd
import com.td.core.cache.entity.TDBannerBean
import com.td.core.context.AppContext
import com.td.core.track.EventTracker
import com.td.out.TDBanner
import com.td.out.TDBannerConfig
import com.td.out.TDBannerEventListener

class BannerAd(
    bean: TDBannerBean,
    config: TDBannerConfig
) : BaseAd<TDBannerBean, TDBannerConfig, TDBannerEventListener>(bean, config), TDBanner {

    // lateinit has no initializer, so the view that BaseAd's init creates through onBeanChanged is
    // not cleared when this class's properties are initialized.
    private lateinit var bannerView: TDBannerView

    /**
     * A pacing of 30 gives 30000 ms, and a missing strategy or pacing gives 5 * 1000 = 5000 ms.
     */
    private val loader = BannerRefreshLoader(
        interval = (getStrategy()?.refreshPacing ?: 5) * 1000L,
        unitId = bean.unitId,
        request = config,
        loaderListener = object : BannerLoader.LoaderListener {
            override fun onLoaderLoadFail(what: String, error: TDError) {
                // Here bean is the constructor parameter, whereas in onLoaderLoadSuccess the
                // loaded bean shadows it.
                LogUtil.d("banner刷新请求失败, placementId: ${bean.unitId} requestId: ${bean.id}")
            }

            override fun onLoaderLoadSuccess(bean: TDBannerBean) {
                LogUtil.d("banner刷新请求成功, placementId: ${bean.unitId} requestId: ${bean.id}")
                // setBean comes first because reload reads the new adm through getBean.
                setBean(bean)
                onBeanChanged(bean)
            }
        },
        refreshInterceptor = { !bannerView.isViewVisible() }
    )

    /**
     * Refresh is stopped, and its thread quit, before the view is released, so no new bean reaches
     * a released view.
     */
    override fun destroy() {
        loader.destroy()
        bannerView.release()
    }

    /**
     * Builds a new listener on each call, and TDBannerView calls this for every event, so the
     * listener keeps no state of its own.
     */
    override fun createListener(): BannerViewListener {
        return object : BannerViewListener() {
            override fun onAdClicked() {
                trackClick(AppContext.instance.getAppContext())
                EventTracker.trackAdEvent("CLICK", getBean())
                getListener()?.onAdClicked()
            }

            override fun onAdDetachedFromWindow() {
                // Refresh stays paused until onAdShowed or onAdNotFirstTimeShown resumes it, and
                // only if the strategy is refreshable.
                loader.pause()
            }

            override fun onAdDismissed() {
                loader.pause()
                EventTracker.trackAdEvent("CLOSE", getBean())
                getListener()?.onAdDismissed()
            }

            override fun onAdNotFirstTimeShown() {
                getStrategy()?.let {
                    if (it.refreshable())
                        loader.resume()
                }
            }

            override fun onAdNotFullyShow() {
                EventTracker.trackAdEvent("IMPRESSION", getBean())
            }

            override fun onAdShowed() {
                getStrategy()?.let {
                    if (it.refreshable())
                        loader.resume()
                }
                // The shown bean is deleted from the cache so later cache lookups no longer return
                // it, and a false result means no row matched.
                BannerCacheDao.removeAd(getBean().id, getBean().unitId).let {
                    LogUtil.d("展示成功，删除banner缓存，删除结果为${it}， placementId: ${getBean().unitId}, unitId: ${getBean().id}")
                }
                EventTracker.trackAdEvent("EFFECTIVE_IMPRESSION", getBean())
                getListener()?.onAdShowed()
            }
        }
    }

    override val adView: View
        get() = bannerView

    override fun onBeanChanged(bean: TDBannerBean) {
        // Only the first bean creates the view; later beans reuse it, so adView stays the same
        // object.
        if (!::bannerView.isInitialized)
            bannerView = TDBannerView(AppContext.instance.getAppContext(), this)
        else bannerView.reload()
    }
}
