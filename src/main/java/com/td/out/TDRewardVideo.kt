/*
 * Loads a reward video for an ad unit. On success the RewardVideoLoader's bean is wrapped with the
 * same config in a RewardVideoImpl, which offers isReady and show. On failure only the loader's
 * TDError is forwarded.
 */
package com.td.out

import com.td.core.base.ad.Ad
import com.td.core.TDError
import com.td.core.cache.entity.TDRewardVideoBean
import com.td.rewardvideo.RewardVideoImpl
import com.td.rewardvideo.RewardVideoLoader

interface TDRewardVideo : Ad<TDRewardVideoEventListener> {

    companion object {
        @JvmStatic
        fun load(
            unitId: String,
            request: TDRewardVideoConfig,
            loadListener: TDRewardVideoLoadListener
        ) {
            RewardVideoLoader(unitId, request, object : RewardVideoLoader.RewardVideoLoadListener {
                override fun onLoaderLoadSuccess(bean: TDRewardVideoBean) {
                    loadListener.onAdLoaded(RewardVideoImpl(bean, request))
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
