/*
 * Reward video events: show failure, plus success or failure of granting the reward.
 */
package com.td.out

import com.td.core.TDError
import com.td.core.base.ad.BaseAdEventListener

interface TDRewardVideoEventListener : BaseAdEventListener {

    fun onAdShowedFail(error: TDError)

    /**
     * 奖励发放成功
     */
    fun onRewardedSuccess(item: TDRewardItem)

    /**
     * 奖励发放失败
     */
    fun onRewardedFail()
}
