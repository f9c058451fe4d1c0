package com.td.core.base.ad

/**
 * 广告基类
 * 基本含义方法
 */
interface Ad<EventListener : BaseAdEventListener> {

    // 获取广告出价
    fun getBidPrice(): Double

    // 添加事件监听回调
    fun setEventListener(listener: EventListener)
}
