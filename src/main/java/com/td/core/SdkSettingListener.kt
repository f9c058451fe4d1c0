/*
 * Receives the outcome of the StrategyManager settings load that TDSDK.init starts, updates
 * TDSDK.status, then notifies the callback that started init first and every queued callback after
 * it.
 */
package com.td.core

import com.td.common.utils.LogUtil
import com.td.core.constants.AdState
import com.td.core.setting.StrategyManager

class SdkSettingListener(private val callback: TDSDK.InitCallback) : StrategyManager.SettingInitCallback {

    override fun onSettingInitFail() {
        // 设置初始化失败
        TDSDK.status = AdState.FAIL
        LogUtil.d("SDK初始化失败，请求接口失败")
        val error = TDError.NETWORK_ERROR
        // 回调初始化失败
        TDSDK.notifyInitFail(callback, error)
        // 给还未来得及进行回调的回调进行初始化失败的回调
        TDSDK.clearWaitingCallbacks(error)
    }

    override fun onSettingInitSuccess() {
        // 设置初始化成功
        TDSDK.status = AdState.SUCCESS
        LogUtil.d("SDK初始化成功")
        val strategyBean = StrategyManager.getInitStrategy()!!

        LogUtil.d(
            "SDK策略为 \nbidUrl: ${strategyBean.bidUrl}" +
                    "\ntrackUrl: ${strategyBean.trackUrl}" +
                    "\ncrashUrl: ${strategyBean.crashUrl}" +
                    "\nfeedbackUrl: ${strategyBean.feedbackUrl}" +
                    "\nrewardCallbackUrl: ${strategyBean.callbackUrl}"
        )
        TDSDK.notifySuccess(callback)
        TDSDK.clearWaitingCallbacks(null)
    }
}
