/*
 * Wraps one loaded interstitial bean as the public TDInterstitial. show starts an image or video
 * activity, and the listener built by createListener turns player, end-card and banner callbacks
 * into event tracking, VAST tracking-URL reports, link opening and calls to the app's
 * TDInterstitialEventListener. A companion registry keyed by unit id holds the instance that may
 * be shown: onBeanChanged adds it, isReady and show check it, and the first instance registered
 * for a unit id stays until releaseImpl clears the entry. A successful show also removes the bean
 * from InterstitialBeanDao, and feedback choices are posted to the init strategy's feedback URL.
 */
package com.td.interstitial

import android.content.Context
import android.content.Intent
import com.safedk.android.utils.Logger
import com.td.common.nohttp.rest.Response
import com.td.common.utils.LogUtil
import com.td.common.utils.MarketUtil
import com.td.core.TDError
import com.td.core.base.ad.BaseAd
import com.td.core.cache.entity.TDInterstitialBean
import com.td.core.context.AppContext
import com.td.core.http.CommonParams
import com.td.core.http.HttpHelper
import com.td.core.http.JsonResponseCallback
import com.td.core.setting.StrategyManager
import com.td.core.track.EventTracker
import com.td.out.TDInterstitial
import com.td.out.TDInterstitialConfig
import com.td.out.TDInterstitialEventListener

class TDInterstitialImpl(
    bean: TDInterstitialBean,
    config: TDInterstitialConfig
) : BaseAd<TDInterstitialBean, TDInterstitialConfig, TDInterstitialEventListener>(bean, config),
    TDInterstitial {

    /**
     * Builds a new listener on each call; every callback reads the current bean through getBean(),
     * and VAST trackers are skipped whenever the bean has no vastBean.
     */
    override fun createListener(): InterstitialEventListener {
        return object : InterstitialEventListener {
            override fun onVideoShowedError() {
                LogUtil.d("inter on video showed error")
                EventTracker.trackAdEvent("VIDEO_ERROR", getBean())
            }

            override fun onVideoImpressed() {
                LogUtil.d("inter on video impressed")
                // The video's impression counts as the ad being shown, so all show-success
                // tracking runs through onAdShowed.
                onAdShowed()
            }

            override fun onVideoEnd() {
                LogUtil.d("inter on video end")
                EventTracker.trackAdEvent("VIDEO_END", getBean())
            }

            override fun onVideoClosed(isSkip: Boolean) {
                LogUtil.d("inter on video close, isSkip: $isSkip")
                EventTracker.trackAdEvent("VIDEO_CLOSE", getBean())
                // Skip trackers are sent only for a skipped close, while close trackers are sent
                // for every close, after the VIDEO_CLOSE event.
                if (isSkip) {
                    val skipTrackings = getBean().vastBean?.linear?.skipTrackings
                    if (skipTrackings != null) {
                        EventTracker.reportUrls(skipTrackings)
                    }
                }
                val closeTrackings = getBean().vastBean?.linear?.closeLinearTrackings
                if (closeTrackings != null) {
                    EventTracker.reportUrls(closeTrackings)
                }
            }

            override fun onVideoClicked() {
                LogUtil.d("inter on video clicked")
                // Without a linear creative no URL is opened, yet the click is still counted
                // through onAdClicked.
                getBean().vastBean?.linear?.let { linear ->
                    EventTracker.reportUrls(linear.clickTrackings)
                    MarketUtil.openUrl(AppContext.getContext(), linear.clickThrough)
                }
                onAdClicked()
            }

            override fun onVideoResumed() {
                LogUtil.d("inter on video resumed")
                val resumeTrackings = getBean().vastBean?.linear?.resumeTrackings
                if (resumeTrackings != null) {
                    EventTracker.reportUrls(resumeTrackings)
                }
            }

            override fun onVideoPaused() {
                LogUtil.d("inter on video paused")
                val pauseTrackings = getBean().vastBean?.linear?.pauseTrackings
                if (pauseTrackings != null) {
                    EventTracker.reportUrls(pauseTrackings)
                }
            }

            override fun onProgressChanged(progress: Int, currentPosition: Int) {
                LogUtil.d("inter on progress changed: progress $progress, currentPosition $currentPosition")

                // The tracker entry for this exact position is taken out as it is reported, so
                // each offset fires at most once, and a position matching no entry reports
                // nothing.
                getBean().vastBean?.linear?.linearProgressTracking?.remove(currentPosition)?.let {
                    EventTracker.reportUrls(it)
                }
            }

            override fun onMuteStateChanged(muted: Boolean) {
                LogUtil.d("inter on mute state changed, muteState: $muted")
                EventTracker.trackAdEvent(
                    if (muted) "VIDEO_VOLUME_OFF" else "VIDEO_VOLUME_ON",
                    getBean()
                )
                // Mute picks muteTrackings and unmute picks unmuteTrackings; the volume event
                // above is sent even when the bean has no VAST data.
                val muteTrackings =
                    if (muted) getBean().vastBean?.linear?.muteTrackings else getBean().vastBean?.linear?.unmuteTrackings
                if (muteTrackings != null) {
                    EventTracker.reportUrls(muteTrackings)
                }
            }

            override fun onFeedBackSubmit(feedbackType: Int) {
                sendFeedback(feedbackType)
            }

            override fun onEndCardClicked() {
                LogUtil.d("inter on end card clicked")
                // Only the first companion ad is used. Its click trackers are always sent, and it
                // opens the companion click-through when that is non-empty, else the linear one.
                val companion = getBean().vastBean?.companionAds?.getOrNull(0)
                if (companion != null) {
                    EventTracker.reportUrls(companion.companionClickTrackings)
                    val result = if (companion.companionClickThrough.isNotEmpty()) {
                        MarketUtil.openUrl(AppContext.getContext(), companion.companionClickThrough)
                    } else {
                        getBean().vastBean?.linear?.let { linear ->
                            linear.clickThrough?.let { url ->
                                MarketUtil.openUrl(AppContext.getContext(), url)
                            }
                        }
                    }
                    // A non-null result counts the click and ends the method; otherwise control
                    // falls through to the linear click-through below, so onAdClicked runs exactly
                    // once on either path.
                    if (result != null) {
                        onAdClicked()
                        return
                    }
                }

                getBean().vastBean?.linear?.let { linear ->
                    linear.clickThrough?.let { url ->
                        MarketUtil.openUrl(AppContext.getContext(), url)
                    }
                }
                onAdClicked()
            }

            override fun onEndCardImpressed() {
                LogUtil.d("inter on end card impressed")
                // As with clicks, only the first companion's view trackers are reported.
                getBean().vastBean?.companionAds?.getOrNull(0)?.let {
                    EventTracker.reportUrls(it.createViewTrackings)
                }
            }

            override fun onBannerImpressed() {
                LogUtil.d("inter on banner impressed")
                // The banner is the first icon of the linear creative; its single view-tracking
                // URL goes through reportUrl.
                getBean().vastBean?.linear?.icons?.getOrNull(0)?.let {
                    EventTracker.reportUrl(it.iconViewTracking)
                }
            }

            override fun onBannerClicked() {
                LogUtil.d("inter on banner clicked")
                getBean().vastBean?.linear?.icons?.getOrNull(0)?.let {
                    EventTracker.reportUrls(it.iconClickTrackings)
                    // An empty icon click-through falls back to the linear click-through, and the
                    // click is counted even when there is no icon.
                    if (it.iconClickThrough.isNotEmpty()) {
                        MarketUtil.openUrl(AppContext.getContext(), it.iconClickThrough)
                    } else {
                        getBean().vastBean?.linear?.let { linear ->
                            linear.clickThrough?.let { url ->
                                MarketUtil.openUrl(AppContext.getContext(), url)
                            }
                        }
                    }
                }
                onAdClicked()
            }

            /**
             * Shared click sink for the video, end-card and banner handlers: records CLICK, then
             * forwards to the app listener if one is set.
             */
            override fun onAdClicked() {
                LogUtil.d("inter on ad clicked")
                EventTracker.trackAdEvent("CLICK", getBean())
                getListener()?.onAdClicked()
            }

            override fun onAdDismissed() {
                LogUtil.d("inter on ad dismissed")
                EventTracker.trackAdEvent("CLOSE", getBean())
                getListener()?.onAdDismissed()
            }

            override fun onAdShowed() {
                LogUtil.d("inter on ad showed")
                EventTracker.trackAdEvent("AD_SHOW_SUCCESS", getBean())
                EventTracker.trackAdEvent("EFFECTIVE_IMPRESSION", getBean())
                // VAST impression URLs go out after the two show events; the bean is then removed
                // through InterstitialBeanDao.removeAd with the result logged, and the app
                // listener is notified last.
                getBean().vastBean?.impressionTrackings?.let { impressionTrackings ->
                    EventTracker.reportUrls(impressionTrackings)
                }
                LogUtil.d(
                    "展示成功，删除inter缓存，删除结果为"
                            + InterstitialBeanDao.removeAd(getBean().id, getBean().unitId)
                            + "， placementId: " + getBean().unitId + ", unitId: " + getBean().id
                )
                getListener()?.onAdShowed()
            }

            override fun onAdShowedFail(error: TDError) {
                LogUtil.d("inter on ad showed fail")
                EventTracker.trackAdEvent("AD_SHOW_FAIL", getBean())
                getListener()?.onAdShowedFail(TDError.AD_IS_INVALID)
            }

        }
    }

    /**
     * True when any instance is registered for this bean's unit id, not necessarily this one.
     */
    override fun isReady(): Boolean {
        return implMap[getBean().unitId] != null
    }

    override fun show() {
        // Tracked before the registry check, so a failed attempt is counted as well.
        EventTracker.trackAdEvent("AD_SHOW", getBean())
        if (implMap[getBean().unitId] == null) {
            // Fails through a newly built listener, which tracks AD_SHOW_FAIL and notifies the app
            // listener; no activity starts.
            createListener().onAdShowedFail(TDError.AD_IS_INVALID)
            return
        }
        val context = AppContext.getContext()
        // A bean without parsed VAST data opens the image activity, and one with it opens the
        // video activity.
        val intent = Intent(
            context, if (getBean().vastBean == null)
                TDInterstitialImageActivity::class.java
            else
                TDInterstitialVideoActivity::class.java
        )
        // The context comes from AppContext, not from an activity, so the new-task flag is needed
        // to start an activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only the unit id travels in the intent.
        intent.putExtra("unit_id", getBean().unitId)
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent)
    }

    override fun onBeanChanged(bean: TDInterstitialBean) {
        // putImpl keeps an existing non-null entry, so this registers only when the unit id has no
        // instance or was released.
        putImpl(bean.unitId, this)
    }

    // Reports the user's feedback choice (0..3) to the strategy's feedback endpoint.
    private fun sendFeedback(
        feedbackType: Int
    ) {
        val strategyBean = StrategyManager.getInitStrategy()
        // Without an init strategy there is no feedback URL, so nothing is sent.
        if (strategyBean == null) {
            return
        }
        val type = when (feedbackType) {
            0 -> "notPlaying"
            1 -> "soundProblems"
            2 -> "misleading"
            3 -> "fraud"
            else -> ""
        }
        // The chosen type becomes a parameter name with value 1, sent with the bean id as
        // requestId and merged with the common parameters.
        HttpHelper.postAsync(
            strategyBean.feedbackUrl,
            CommonParams.mergeParams(hashMapOf("requestId" to getBean().id, type to 1)),
            FeedbackCallback()
        )
    }

    class FeedbackCallback : JsonResponseCallback() {
        override fun onRequestSucceed(what: Int, data: String) {

        }

        override fun onCodeError(what: Int, response: Response<String>) {

        }

        override fun onRequestFailed(what: Int, response: Response<String>?) {

        }
    }

    companion object ImplRegistry {

        // Loaded ads keyed by unit id
        private val implMap: HashMap<String, TDInterstitialImpl?> = HashMap()


        fun getImpl(unitId: String): TDInterstitialImpl? {
            return implMap[unitId]
        }

        fun putImpl(unitId: String, tdInterstitialImpl: TDInterstitialImpl) {
            if (implMap[unitId] != null) {
                return
            }
            implMap[unitId] = tdInterstitialImpl
        }

        /**
         * Stores null rather than removing the key; getImpl, isReady, show and putImpl treat that
         * like a missing key, so a new instance can then be registered.
         */
        fun releaseImpl(unitId: String) {
            implMap[unitId] = null
        }

        /**
         * Logs the call, skips a null intent and otherwise starts the activity on the given
         * context.
         */
        @JvmStatic
        fun safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(
            context: Context,
            intent: Intent?
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
