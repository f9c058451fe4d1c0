/*
 * Holds shared load settings; the timeout, in seconds, is never set below 3.
 */
package com.td.core.base.load

/**
 * 广告加载配置
 *
 */
abstract class AdLoadConfig {
    //广告超时时间。默认3秒。
    var adTimeOut = 3
        private set

    fun setAdTimeOut(timeOut: Int): AdLoadConfig {
        adTimeOut = if (timeOut <= 3) {
            3
        } else {
            timeOut
        }
        return this
    }

}
