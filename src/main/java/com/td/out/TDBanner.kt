/*
 * Starts a banner load for an ad unit and hands the caller either a BannerAd, built from the
 * loaded bean and the same config, or the loader's TDError.
 */
package com.td.out

import android.view.View
import com.td.banner.BannerLoader
import com.td.banner.BannerAd
import com.td.common.utils.LogUtil
import com.td.core.TDError
import com.td.core.base.ad.Ad
import com.td.core.cache.entity.TDBannerBean

interface TDBanner : Ad<TDBannerEventListener> {

    companion object {
        @JvmStatic
        fun load(unitId: String, request: TDBannerConfig, loadListener: TDBannerLoadListener) {
            BannerLoader(unitId, request, object : BannerLoader.LoaderListener {
                override fun onLoaderLoadSuccess(bean: TDBannerBean) {
                    LogUtil.d("on loader load success")
                    loadListener.onAdLoaded(
                        BannerAd(bean, request)
                    )
                }

                // The what string is dropped here, so the caller's listener only ever sees the
                // TDError.
                override fun onLoaderLoadFail(what: String, error: TDError) {
                    loadListener.onError(error)
                }
            }).load()
        }
    }

    /**
     * Nullable, so callers must handle a missing view.
     */
    val adView: View?

    fun destroy()
}
