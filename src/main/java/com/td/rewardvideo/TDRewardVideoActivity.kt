/*
 * Plays a VAST reward video for the ad unit named by the intent's unit_id extra, taking the parsed
 * document from the RewardVideoImpl registered for that unit. onCreate loads vastBean and the
 * reward threshold before calling super.onCreate, so the base class's own setup already sees the
 * ad. Player and UI events go on to the listener from adImpl, with a one-time onRewarded added
 * from progress ticks, and onDestroy reports dismissal and releases the unit's impl.
 */
package com.td.rewardvideo

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.td.core.vast.VastDocument
import com.google.android.exoplayer2.source.MediaSource
import com.td.playercommon.ui.BaseVideoActivity
import com.td.playercommon.video.MediaSourceFactory

class TDRewardVideoActivity : BaseVideoActivity() {

    /**
     * Duration of the VAST linear media, 0 when missing; it sets both the skip delay and the
     * reward threshold.
     */
    private var videoDuration = 0
    private var rewardThreshold = 0
    /**
     * Set on the first reward so later progress ticks never fire onRewarded again for this
     * activity.
     */
    private var rewarded = false
    private var vastBean: VastDocument? = null
    private var adImpl: RewardVideoImpl? = null

    private var unitId: String = ""

    override fun bindBannerViews(iconView: ImageView, titleView: TextView, descView: TextView) {
        titleView.text = vastBean?.title
        descView.text = vastBean?.description
        vastBean?.linear?.icons?.get(0)?.let {
            Glide.with(this)
                .load(it.staticResource)
                .into(iconView)
        }
    }

    override fun isBannerEnabled(): Boolean {
        val hasDescription = vastBean?.description?.isNotEmpty() ?: false
        val hasTitle = vastBean?.title?.isNotEmpty() ?: false
        val hasIcons = vastBean?.linear?.icons?.isNotEmpty() ?: false
        // The banner needs title, description and at least one icon together; with no vastBean all
        // three count as absent.
        return hasDescription && hasTitle && hasIcons
    }

    override fun getEndCardHtml(): String? {
        return vastBean?.companionAds?.getOrNull(0)?.let {
            // Uses the first companion ad, preferring its HTML resource and falling back to the
            // iframe resource when the HTML is empty.
            return if (it.htmlResource.isEmpty()) it.iframeResource else it.htmlResource
        }
    }

    override fun getEndCardImageUrl(): String? {
        return vastBean?.companionAds?.getOrNull(0)?.staticResource
    }

    override fun getMediaSource(): MediaSource {
        val mediaUrl = vastBean?.linear?.mediaUrl ?: ""
        return MediaSourceFactory.instance.createMediaSource(this, Uri.parse(mediaUrl))
    }

    override fun getSkipDelaySeconds(): Int {
        // Skip delay is the video duration capped at 30: a 45 s video gives 30, a 12 s one gives
        // 12.
        return if (videoDuration >= 30) 30 else videoDuration
    }

    override fun getBackgroundImageUrl(): String {
        return this.vastBean?.linear?.mediaUrl ?: ""
    }

    override fun onBannerClicked() {
        // Every forwarded event asks adImpl for its listener when the event happens; without an
        // impl the event is dropped.
        adImpl?.createListener()?.onBannerClicked()
    }

    override fun onBannerImpressed() {
        adImpl?.createListener()?.onBannerImpressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.extras?.let {
            it.getString("unit_id")?.let { unit ->
                unitId = unit
            }
        }
        val impl = RewardVideoImpl.getImpl(unitId)
        if (impl != null) {
            adImpl = impl
            vastBean = impl.getBean().vastBean
            videoDuration = vastBean?.linear?.mediaDuration ?: 0
            // reward at 90% of the video, but never later than 27 seconds
            rewardThreshold = if (videoDuration >= 30) 27 else (videoDuration * 0.9).toInt()
        } else {
            // With no impl for the unit the screen closes, yet super.onCreate still runs, which
            // Android requires of every onCreate.
            finish()
        }

        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Dismissal is reported before the unit's impl is released.
        adImpl?.createListener()?.onAdDismissed()
        RewardVideoImpl.releaseImpl(unitId)
        super.onDestroy()
    }

    override fun onEndCardClicked() {
        adImpl?.createListener()?.onEndCardClicked()
    }

    override fun onEndCardImpressed() {
        adImpl?.createListener()?.onEndCardImpressed()
    }

    override fun onFeedBackSubmit(feedbackCode: Int) {
        adImpl?.createListener()?.onFeedBackSubmit(feedbackCode)
    }

    override fun onMuteStateChanged(isMute: Boolean) {
        adImpl?.createListener()?.onMuteStateChanged(isMute)
    }

    override fun onProgressChanged(progress: Int, currentPosition: Int) {
        // Reward fires once, on the first tick whose currentPosition reaches the threshold, and
        // before that tick's progress event. A 20 s video gives 18, a 40 s one gives 27.
        if (currentPosition >= rewardThreshold && !rewarded) {
            rewarded = true
            adImpl?.createListener()?.onRewarded()
        }
        // Progress is forwarded on every tick, both before and after the reward.
        adImpl?.createListener()?.onProgressChanged(progress, currentPosition)
    }

    override fun onVideoClicked() {
        adImpl?.createListener()?.onVideoClicked()
    }

    override fun onVideoClosed(isSkip: Boolean) {
        adImpl?.createListener()?.onVideoClosed(isSkip)
    }

    override fun onVideoEnd() {
        adImpl?.createListener()?.onVideoEnd()
    }

    override fun onVideoImpressed() {
        // Preloads the end card image at video impression so Glide can fetch it before the end
        // card shows.
        getEndCardImageUrl()?.let {
            Glide.with(this)
                .load(it)
                .preload()
        }
        adImpl?.createListener()?.onVideoImpressed()
    }

    override fun onVideoPaused() {
        adImpl?.createListener()?.onVideoPaused()
    }

    override fun onVideoResumed() {
        adImpl?.createListener()?.onVideoResumed()
    }

    override fun onVideoShowedError() {
        adImpl?.createListener()?.onVideoShowedError()
    }
}
