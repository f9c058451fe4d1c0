/*
 * Combines reward-video ad events and player callbacks, adding a reward notification.
 */
package com.td.rewardvideo

import com.td.out.TDRewardVideoEventListener
import com.td.playercommon.ui.VideoCallbacks

internal interface RewardedListener : TDRewardVideoEventListener, VideoCallbacks {
    fun onRewarded()
}
