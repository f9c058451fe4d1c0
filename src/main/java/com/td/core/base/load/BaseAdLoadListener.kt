package com.td.core.base.load

import com.td.core.TDError
import com.td.core.base.ad.Ad
import com.td.core.base.ad.BaseAdEventListener

/**
 * 广告加载回调
 *
 */
interface BaseAdLoadListener<EventListener : BaseAdEventListener, AD : Ad<EventListener>> {
    /**
     * 广告加载成功回调
     *
     * @param ad Ad对象
     */
    fun onAdLoaded(ad: AD)

    /**
     * 广告加载失败回调
     *
     * @param error        Error
     */
    fun onError(error: TDError)
}
