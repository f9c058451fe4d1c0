/*
 * Loads a splash ad for an ad unit through SplashLoader. On success the bean and config become a
 * SplashAd, whose nullable adView the caller places. On failure only the TDError reaches the load
 * listener.
 */
package com.td.out

import android.view.View
import com.td.core.base.ad.Ad
import com.td.core.TDError
import com.td.core.cache.entity.TDSplashBean
import com.td.splash.SplashAd
import com.td.splash.SplashLoader

interface TDSplash : Ad<TDSplashEventListener> {
    val adView: View?

    companion object {
        @JvmStatic
        fun load(
            unitId: String,
            request: TDSplashConfig,
            loadListener: TDSplashLoadListener
        ) {
            SplashLoader(unitId, request, object : SplashLoader.SplashLoadListener {
                override fun onLoaderLoadSuccess(bean: TDSplashBean) {
                    loadListener.onAdLoaded(SplashAd(bean, request))
                }

                override fun onLoaderLoadFail(what: String, error: TDError) {
                    loadListener.onError(error)
                }
            }).load()
        }
    }
}
