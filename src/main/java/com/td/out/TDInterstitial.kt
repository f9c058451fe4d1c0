/*
 * Loads an interstitial for an ad unit. On success the InterstitialLoader's bean is wrapped with
 * the same config in a TDInterstitialImpl, which offers isReady and show. On failure only the
 * loader's TDError is forwarded.
 */
package com.td.out

import com.td.core.base.ad.Ad
import com.td.core.TDError
import com.td.core.cache.entity.TDInterstitialBean
import com.td.interstitial.InterstitialLoader
import com.td.interstitial.TDInterstitialImpl

interface TDInterstitial : Ad<TDInterstitialEventListener> {

    companion object {
        @JvmStatic
        fun load(
            unitId: String,
            request: TDInterstitialConfig,
            loadListener: TDInterstitialLoadListener,
        ) {
            InterstitialLoader(unitId, request, object : InterstitialLoader.LoaderListener {
                override fun onLoaderLoadSuccess(bean: TDInterstitialBean) {
                    loadListener.onAdLoaded(TDInterstitialImpl(bean, request))
                }

                // The what string is not passed on to the caller.
                override fun onLoaderLoadFail(what: String, error: TDError) {
                    loadListener.onError(error)
                }
            }).load()
        }
    }

    fun isReady(): Boolean

    fun show()
}
