/*
 * Adapts video download results to loader callbacks: a finished download hands back the bean given
 * at construction, and a failed one reports TDError.NETWORK_ERROR.
 */
package com.td.rewardvideo

import com.td.common.utils.LogUtil
import com.td.core.TDError
import com.td.core.cache.entity.TDRewardVideoBean
import com.td.playercommon.video.TDVideoDownloadService

class RewardDownloadListener(
    private val successCallback: (TDRewardVideoBean) -> Unit,
    private val bean: TDRewardVideoBean,
    private val failCallback:  (TDError, Boolean)->Unit
) : TDVideoDownloadService.DownloadListener {
    override fun onDownloadFailed(message: String) {
        LogUtil.d("download failed $message")
        // Passes true, unlike the content failures in RewardVideoLoader, which pass false.
        failCallback.invoke(TDError.NETWORK_ERROR,true)
    }

    override fun onDownloadSuccess() {
        successCallback(bean)
    }

}
