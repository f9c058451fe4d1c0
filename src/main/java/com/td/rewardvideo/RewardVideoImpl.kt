/*
 * Wraps a cached rewarded-video ad record so that it can be shown, and turns its playback events
 * into tracking reports and publisher callbacks. A class-level map keyed by unit id holds the
 * instance that show and isReady look up, and an instance registers itself whenever its record is
 * set. Showing starts a full-screen activity. The player's events reach the inner listener, which
 * fires the VAST tracking URLs from the record, logs named events and forwards outcomes to the
 * publisher's listener. A reward can be held back until a server callback request succeeds, while
 * user feedback is posted without waiting for the result.
 */
package com.td.rewardvideo

import android.content.Intent
import com.td.common.nohttp.rest.Response
import com.td.common.utils.LogUtil
import com.td.common.utils.MarketUtil
import com.td.core.TDError
import com.td.core.base.ad.BaseAd
import com.td.core.cache.entity.TDRewardVideoBean
import com.td.core.context.AppContext
import com.td.core.http.CommonParams
import com.td.core.http.HttpHelper
import com.td.core.http.JsonResponseCallback
import com.td.core.setting.StrategyManager
import com.td.core.track.EventTracker
import com.td.out.TDRewardItem
import com.td.out.TDRewardVideo
import com.td.out.TDRewardVideoConfig
import com.td.out.TDRewardVideoEventListener

/**
 * <p>Description: 激励视频实现类</p>
 */
internal class RewardVideoImpl(bean: TDRewardVideoBean, config: TDRewardVideoConfig) :
    BaseAd<TDRewardVideoBean, TDRewardVideoConfig, TDRewardVideoEventListener>(
        bean,
        config
    ), TDRewardVideo {

    companion object {
        /**
         * Shared by all instances; an entry set to null counts the same as a missing one, both for
         * lookups and for registration.
         */
        private val implMap = HashMap<String, RewardVideoImpl?>()

        fun getImpl(unitId: String): RewardVideoImpl? = implMap[unitId]

        fun putImpl(unitId: String, tdRewardVideoImpl: RewardVideoImpl) {
            // The first registration wins: a second instance for the same unit id is ignored until
            // releaseImpl clears the entry.
            if (implMap[unitId] != null) {
                return
            }
            implMap[unitId] = tdRewardVideoImpl
        }

        fun releaseImpl(unitId: String) {
            // Stores null instead of removing the key, so getImpl returns null and the next
            // putImpl for this unit id succeeds.
            implMap[unitId] = null
        }
    }

    override fun onBeanChanged(bean: TDRewardVideoBean) {
        // Registration happens here, so an instance can only be found by unit id after its record
        // has been set.
        putImpl(bean.unitId, this)
    }

    override fun createListener(): RewardedListener {
        // Each call returns a new listener with no state of its own; it reads the record and the
        // publisher listener from this instance when its methods run.
        return TrackingListener()
    }

    override fun isReady(): Boolean {
        // Checks the registry, not this object, so the result is true when any instance is
        // registered under this unit id.
        return getImpl(getBean().unitId) != null
    }

    override fun show() {
        // Tracked before the readiness check, so a show attempt is logged whether or not it goes
        // on to fail.
        EventTracker.trackAdEvent("AD_SHOW", getBean())
        val impl = getImpl(getBean().unitId)

        if (impl == null) {
            // A missing registry entry becomes a show failure, delivered to the publisher listener
            // through a fresh tracking listener.
            createListener().onAdShowedFail(TDError.AD_IS_INVALID)
            return
        }

        val context = AppContext.getContext()
        val intent = Intent(context, TDRewardVideoActivity::class.java)
        // The activity is started from the application context rather than from an activity, which
        // Android allows only with the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The activity receives the unit id under this key, the same id the registry is keyed by.
        intent.putExtra("unit_id", getBean().unitId)
        context.startActivity(intent)
    }

    inner class TrackingListener : RewardedListener {
        override fun onVideoPaused() {
            LogUtil.d("reward video on video paused")
            val linear = getBean().vastBean?.linear ?: return
            linear.pauseTrackings?.let {
                EventTracker.reportUrls(it)
            }
        }

        override fun onVideoResumed() {
            LogUtil.d("reward video on video resumed")
            val linear = getBean().vastBean?.linear ?: return
            linear.resumeTrackings?.let {
                EventTracker.reportUrls(it)
            }
        }

        override fun onProgressChanged(progress: Int, currentPosition: Int) {
            LogUtil.d("reward video on progress changed: progress $progress currentPosition $currentPosition")
            val progressTrackings =
                getBean().vastBean?.linear?.linearProgressTracking ?: return
            // Removing the entry makes each position's URLs fire at most once; if position 5
            // arrives twice, the second call finds nothing and reports nothing.
            val trackings = progressTrackings.remove(currentPosition)
            trackings?.let {
                EventTracker.reportUrls(it)
            }
        }

        override fun onVideoImpressed() {
            LogUtil.d("reward video on video impressed")
            // An impression counts as a successful show, so everything in onAdShowed runs from
            // here.
            onAdShowed()
        }

        override fun onRewarded() {
            EventTracker.trackAdEvent("REWARD", getBean())
            // With no strategy, both the reward name and the reward number fall back to empty
            // strings; the item is built before any request, so a later success delivers these
            // same values.
            val rewardItem = TDRewardItem(
                getStrategy()?.rewardName ?: "", getStrategy()?.rewardNumber ?: ""
            )
            LogUtil.d("reward video on rewarded")
            // 在回调服务器成功后再回调reward
            if (getStrategy()?.isServerCallback == true) {
                sendCallback(
                    onSuccess = {
                        onRewardedSuccess(rewardItem)
                    },
                    onFailure = {
                        onRewardedFail()
                    })
            } else {
                onRewardedSuccess(rewardItem)
            }
        }

        override fun onEndCardImpressed() {
            LogUtil.d("reward video on end card impressed")
            // Only the first companion ad is used; if there is none, nothing is reported.
            val companionAd = getBean().vastBean?.companionAds?.getOrNull(0) ?: return
            companionAd.createViewTrackings?.let {
                EventTracker.reportUrls(it)
            }
        }

        override fun onBannerImpressed() {
            LogUtil.d("reward video on banner impressed")
            val linear = getBean().vastBean?.linear ?: return
            // Only the first icon counts as the banner.
            linear.icons?.getOrNull(0)?.let { iconObject ->
                iconObject.iconViewTracking?.let {
                    EventTracker.reportUrl(it)
                }
            }
        }

        override fun onVideoEnd() {
            LogUtil.d("reward video on video end")
            EventTracker.trackAdEvent("VIDEO_END", getBean())
        }

        override fun onVideoClicked() {
            LogUtil.d("reward video on video clicked")
            getBean().vastBean?.let { vastModel ->
                vastModel.linear?.let { linear ->
                    EventTracker.reportUrls(linear.clickTrackings)
                    // Click tracking URLs fire before the landing page opens.
                    MarketUtil.openUrl(AppContext.getContext(), linear.clickThrough)
                }
            }
            onAdClicked()
        }

        override fun onVideoShowedError() {
            LogUtil.d("reward video on video showed error")
            EventTracker.trackAdEvent("VIDEO_ERROR", getBean())
            // A playback error reaches the publisher as a reward failure, not as a show failure.
            onRewardedFail()
        }

        override fun onBannerClicked() {
            LogUtil.d("reward video on banner clicked")
            getBean().vastBean?.linear?.icons?.getOrNull(0)?.let { iconObject ->
                EventTracker.reportUrls(iconObject.iconClickTrackings)
                // The icon's own landing page takes priority; if it is empty, the linear ad's
                // click-through is opened instead.
                if (iconObject.iconClickThrough.isNotEmpty()) {
                    MarketUtil.openUrl(
                        AppContext.getContext(),
                        iconObject.iconClickThrough
                    )
                } else {
                    getBean().vastBean?.linear?.clickThrough?.let {
                        MarketUtil.openUrl(AppContext.getContext(), it)
                    }
                }
            }
            // The click is reported even when there is no icon and nothing was opened.
            onAdClicked()
        }

        override fun onEndCardClicked() {
            LogUtil.d("reward video on end card clicked")
            getBean().vastBean?.companionAds?.getOrNull(0)?.let { companionAdsObject ->
                EventTracker.reportUrls(companionAdsObject.companionClickTrackings)
                // result holds whatever the open call returns, or null when the fallback has no
                // click-through to open.
                val result = if (companionAdsObject.companionClickThrough.isNotEmpty()) {
                    MarketUtil.openUrl(
                        AppContext.getContext(),
                        companionAdsObject.companionClickThrough
                    )
                } else {
                    getBean().vastBean?.linear?.clickThrough?.let {
                        MarketUtil.openUrl(AppContext.getContext(), it)
                    }
                }
                // A non-null result ends the method here with one click report; a null result
                // falls through to a second try with the linear click-through.
                if (result != null) {
                    onAdClicked()
                    return
                }
            }

            // Also reached directly when there is no companion ad; the click is reported once
            // either way.
            getBean().vastBean?.linear?.clickThrough?.let {
                MarketUtil.openUrl(AppContext.getContext(), it)
            }
            onAdClicked()
        }

        override fun onMuteStateChanged(muted: Boolean) {
            LogUtil.d("reward video on muteState changed: $muted")
            val eventName =
                if (muted) "VIDEO_VOLUME_OFF" else "VIDEO_VOLUME_ON"
            EventTracker.trackAdEvent(eventName, getBean())
            val vastTracking =
                if (muted) getBean().vastBean?.linear?.muteTrackings else getBean().vastBean?.linear?.unmuteTrackings
            vastTracking?.let {
                EventTracker.reportUrls(it)
            }
        }

        override fun onVideoClosed(isSkip: Boolean) {
            LogUtil.d("reward video on video close, isSkip: $isSkip")
            EventTracker.trackAdEvent("VIDEO_CLOSE", getBean())
            if (isSkip) {
                // Skip trackings fire only when the video is skipped, while close trackings fire
                // on every close.
                getBean().vastBean?.linear?.skipTrackings?.let {
                    EventTracker.reportUrls(it)
                }
            }
            getBean().vastBean?.linear?.closeLinearTrackings?.let {
                EventTracker.reportUrls(it)
            }
        }

        override fun onAdShowed() {
            LogUtil.d("reward video on ad showed")
            EventTracker.trackAdEvent("AD_SHOW_SUCCESS", getBean())
            EventTracker.trackAdEvent("EFFECTIVE_IMPRESSION", getBean())
            getBean().vastBean?.apply {
                impressionTrackings?.let { EventTracker.reportUrls(it) }
            }
            // The cache removal runs inside the log string, and Kotlin builds that string before
            // the call, so the ad is removed from the cache every time this method runs.
            LogUtil.d("展示成功，删除rewardvideo缓存，删除结果为${RewardVideoDao.removeAd(getBean().id, getBean().unitId)}，${" placementId: " + getBean().unitId}, ${"unitId: " + getBean().id}")

            // The publisher callback comes last, after tracking and cache removal.
            getListener()?.onAdShowed()
        }

        override fun onAdShowedFail(error: TDError) {
            LogUtil.d("reward video on ad showed fail")
            EventTracker.trackAdEvent("AD_SHOW_FAIL", getBean())
            getListener()?.onAdShowedFail(error)
        }

        override fun onAdClicked() {
            LogUtil.d("reward video on ad clicked")
            EventTracker.trackAdEvent("CLICK", getBean())
            getListener()?.onAdClicked()
        }

        override fun onAdDismissed() {
            LogUtil.d("reward video on ad dismissed")
            EventTracker.trackAdEvent("CLOSE", getBean())
            getListener()?.onAdDismissed()
        }

        override fun onRewardedSuccess(rewardItem: TDRewardItem) {
            LogUtil.d("reward video on reward success, rewardItem: ${rewardItem.itemName} ${rewardItem.itemNumber}")
            EventTracker.trackAdEvent("REWARD_SUCCESS", getBean())
            getListener()?.onRewardedSuccess(rewardItem)
        }

        override fun onRewardedFail() {
            LogUtil.d("reward video on reward failed")
            EventTracker.trackAdEvent("REWARD_FAIL", getBean())
            getListener()?.onRewardedFail()
        }

        override fun onFeedBackSubmit(type: Int) {
            // Feedback is posted without any callback to the publisher.
            sendFeedback(type)
        }
    }

    /**
     * 上报反馈
     */
    private fun sendFeedback(type: Int) {
        // Without an init strategy there is no URL, and nothing is sent.
        val strategy = StrategyManager.getInitStrategy() ?: return
        val url = strategy.feedbackUrl
        val param = HashMap<String, Any?>()
        param["requestId"] = getBean().id
        // Maps the numeric feedback type to the parameter name that is sent with a value of 1;
        // type 2, for example, sends misleading=1 alongside requestId.
        val key = when (type) {
            0 -> {
                "notPlaying"
            }
            1 -> {
                "soundProblems"
            }
            2 -> {
                "misleading"
            }
            3 -> {
                "fraud"
            }
            else -> {
                ""
            }
        }

        param[key] = 1

        // The handlers are empty, so the outcome of the request is dropped.
        HttpHelper.postAsync(url, CommonParams.mergeParams(param),
            object : JsonResponseCallback() {
                override fun onRequestSucceed(what: Int, responseData: String) {

                }

                override fun onRequestFailed(what: Int, error: Response<String>?) {

                }

                override fun onCodeError(what: Int, response: Response<String>) {

                }
            })
    }

    /**
     * 回调服务器
     */
    private fun sendCallback(onSuccess: () -> Unit, onFailure: () -> Unit) {
        // Without an init strategy the failure path runs at once and no request is made, so the
        // reward is reported as failed.
        val strategy = StrategyManager.getInitStrategy() ?: return onFailure()
        val url = strategy.callbackUrl
        val param = HashMap<String, Any>()
        param["requestId"] = getBean().id
        param["placementId"] = getBean().unitId
        // The request carries the user id from the publisher's config along with the request and
        // placement ids.
        param["userId"] = getConfig().userId
        HttpHelper.postAsync(url, CommonParams.mergeParams(param),
            object : JsonResponseCallback() {
                override fun onRequestSucceed(what: Int, responseData: String) {
                    // Only a successful request grants the reward; a failed request and an error
                    // code both run onFailure.
                    onSuccess()
                }

                override fun onRequestFailed(what: Int, error: Response<String>?) {
                    onFailure()
                }

                override fun onCodeError(what: Int, response: Response<String>) {
                    onFailure()
                }
            })
    }
}
