/*
 * Plays an interstitial video ad from a VAST document and forwards player and UI events to the
 * ad's listener. onCreate fetches the TDInterstitialImpl registered for the intent's unit id and
 * caches its VAST data and duration, which the overrides read for the banner, end card and media.
 * onDestroy reports dismissal, then releases the impl.
 */
package com.td.interstitial

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.td.core.vast.VastDocument
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.source.MediaSource
import com.td.playercommon.ui.BaseVideoActivity
import com.td.playercommon.video.MediaSourceFactory

class TDInterstitialVideoActivity : BaseVideoActivity() {

    private var adHolder: TDInterstitialImpl? = null
    private var vastBean: VastDocument? = null
    private var duration = 0
    /**
     * Stays empty when the intent carries no unit_id extra.
     */
    private var unitId = ""

    override fun bindBannerViews(iconView: ImageView, titleView: TextView, descView: TextView) {
        titleView.text = vastBean?.title
        descView.text = vastBean?.description
        vastBean?.linear?.icons?.get(0)?.let { icon ->
            Glide.with(this).load(icon.staticResource).into(iconView)
        }
    }

    override fun isBannerEnabled(): Boolean = vastBean?.let {
        // The banner shows only with a nonempty title and description and at least one icon; with
        // no VAST data this is false.
        !it.description.isNullOrEmpty() && !it.title.isNullOrEmpty() && (it.linear?.icons?.size ?: 0) > 0
    } ?: false

    override fun getEndCardHtml(): String? = vastBean?.companionAds?.getOrNull(0)?.let {
        // Uses the first companion ad, falling back to iframeResource when htmlResource is empty;
        // null if there are no companions.
        it.htmlResource.ifEmpty { it.iframeResource }
    }

    override fun getEndCardImageUrl(): String? = vastBean?.companionAds?.getOrNull(0)?.staticResource

    override fun getMediaSource(): MediaSource {
        val mediaUrl = vastBean?.linear?.mediaUrl ?: ""
        return MediaSourceFactory.instance.createMediaSource(this, Uri.parse(mediaUrl))
    }

    // The skip delay is capped at six seconds
    override fun getSkipDelaySeconds(): Int = if (duration >= 6) {
        6
    } else {
        duration
    }

    override fun getBackgroundImageUrl(): String = vastBean?.linear?.mediaUrl ?: ""

    /**
     * This and the other event overrides call createListener() on each event and drop the event
     * silently while adHolder is null.
     */
    override fun onBannerClicked() {
        adHolder?.createListener()?.onBannerClicked()
    }

    override fun onBannerImpressed() {
        adHolder?.createListener()?.onBannerImpressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fields are set before super.onCreate, so any override called from the base onCreate
        // already sees the ad data.
        intent.extras?.apply {
            getString("unit_id")?.let { unitId = it }
        }
        TDInterstitialImpl.getImpl(unitId)?.also {
            adHolder = it
            vastBean = it.getBean().vastBean
            duration = vastBean?.linear?.mediaDuration ?: 0
        } ?: run {
            // With no impl registered, the activity finishes, but super.onCreate still runs, as
            // Android requires.
            finish()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        adHolder?.createListener()?.onAdDismissed()
        TDInterstitialImpl.releaseImpl(unitId)
        super.onDestroy()
    }

    override fun onEndCardClicked() {
        adHolder?.createListener()?.onEndCardClicked()
    }

    override fun onEndCardImpressed() {
        adHolder?.createListener()?.onEndCardImpressed()
    }

    override fun onFeedBackSubmit(feedback: Int) {
        adHolder?.createListener()?.onFeedBackSubmit(feedback)
    }

    override fun onMuteStateChanged(mute: Boolean) {
        adHolder?.createListener()?.onMuteStateChanged(mute)
    }

    override fun onProgressChanged(progress: Int, currentPosition: Int) {
        adHolder?.createListener()?.onProgressChanged(progress, currentPosition)
    }

    override fun onVideoClicked() {
        adHolder?.createListener()?.onVideoClicked()
    }

    override fun onVideoClosed(manually: Boolean) {
        adHolder?.createListener()?.onVideoClosed(manually)
    }

    override fun onVideoEnd() {
        adHolder?.createListener()?.onVideoEnd()
    }

    override fun onVideoImpressed() {
        // Preload the end card image
        getEndCardImageUrl()?.apply {
            // preload fetches the image into Glide's cache with no target view, ready for when the
            // end card appears.
            Glide.with(this@TDInterstitialVideoActivity).load(this).preload()
        }
        adHolder?.createListener()?.onVideoImpressed()
    }

    override fun onVideoPaused() {
        adHolder?.createListener()?.onVideoPaused()
    }

    override fun onVideoResumed() {
        adHolder?.createListener()?.onVideoResumed()
    }

    override fun onVideoShowedError() {
        adHolder?.createListener()?.onVideoShowedError()
    }
}
