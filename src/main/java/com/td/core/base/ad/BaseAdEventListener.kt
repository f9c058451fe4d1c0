package com.td.core.base.ad

/**
 * 广告事件回调，各广告类型的事件监听都继承它
 */
interface BaseAdEventListener {
    // 广告展示
    fun onAdShowed()

    // 广告关闭
    fun onAdDismissed()

    // 广告点击
    fun onAdClicked()
}
