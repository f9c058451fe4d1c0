package com.td.interstitial

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.td.core.vast.VastDocument
import com.td.playercommon.exoplayer2.source.u
import com.td.playercommon.ui.BaseVideoActivity
import com.td.playercommon.video.VideoSourceProvider

class TDInterstitialVideoActivity : BaseVideoActivity() {

    private var adHolder: TDInterstitialImpl? = null
    private var vastBean: VastDocument? = null
    private var duration = 0
    private var unitId = ""

    override fun bindBannerViews(iconView: ImageView, titleView: TextView, descView: TextView) {
        titleView.text = vastBean?.title
        descView.text = vastBean?.description
        vastBean?.linearBean?.icons?.get(0)?.let { icon ->
            com.td.common.glide.c.a(this).a(icon.staticResource).a(iconView)
        }
    }

    override fun isBannerEnabled(): Boolean = vastBean?.let {
        // Needs a title, a description and at least one icon; no VAST document gives false.
        !it.description.isNullOrEmpty() && !it.title.isNullOrEmpty() && (it.linearBean?.icons?.size ?: 0) > 0
    } ?: false

    override fun getEndCardHtml(): String? = vastBean?.companionAds?.getOrNull(0)?.let {
        // The HTML resource wins; the iframe resource is used only when the HTML is empty. No
        // companion ad gives null.
        it.htmlResource.ifEmpty { it.iframeResource }
    }

    override fun getEndCardImageUrl(): String? = vastBean?.companionAds?.getOrNull(0)?.staticResource

    override fun getMediaSource(): u {
        val mediaUrl = vastBean?.linearBean?.mediaUrl ?: ""
        return VideoSourceProvider.instance.createSource(this, Uri.parse(mediaUrl))
    }

    // The skip delay is capped at six seconds
    override fun getSkipDelaySeconds(): Int = if (duration >= 6) {
        // For example, a duration of 4 gives 4, 30 gives 6, and a missing duration gives 0.
        6
    } else {
        duration
    }

    override fun getBackgroundImageUrl(): String = vastBean?.linearBean?.mediaUrl ?: ""

    override fun onBannerClicked() {
        adHolder?.listener?.onBannerClicked()
    }

    override fun onBannerImpressed() {
        adHolder?.listener?.onBannerImpressed()
    }

    /**
     * Fields are filled before super.onCreate. With no impl registered for unitId the activity
     * finishes, yet super.onCreate still runs, so every override falls back to null, empty or 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.extras?.apply {
            getString("unit_id")?.let { unitId = it }
        }
        TDInterstitialImpl.registry.getImpl(unitId)?.also {
            adHolder = it
            vastBean = it.ad.vastBean
            duration = vastBean?.linearBean?.mediaDuration ?: 0
        } ?: run {
            finish()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Dismissal is reported before the registry entry for unitId is released; the release runs
        // even when no impl was found.
        adHolder?.listener?.onAdDismissed()
        TDInterstitialImpl.registry.releaseImpl(unitId)
        super.onDestroy()
    }

    override fun onEndCardClicked() {
        adHolder?.listener?.onEndCardClicked()
    }

    override fun onEndCardImpressed() {
        adHolder?.listener?.onEndCardImpressed()
    }

    override fun onFeedBackSubmit(feedback: Int) {
        adHolder?.listener?.onFeedBackSubmit(feedback)
    }

    override fun onMuteStateChanged(mute: Boolean) {
        adHolder?.listener?.onMuteStateChanged(mute)
    }

    override fun onProgressChanged(position: Int, duration: Int) {
        adHolder?.listener?.onProgressChanged(position, duration)
    }

    override fun onVideoClicked() {
        adHolder?.listener?.onVideoClicked()
    }

    override fun onVideoClosed(manually: Boolean) {
        adHolder?.listener?.onVideoClosed(manually)
    }

    override fun onVideoEnd() {
        adHolder?.listener?.onVideoEnd()
    }

    override fun onVideoImpressed() {
        // Preload the end card image
        getEndCardImageUrl()?.apply {
            com.td.common.glide.c.a(this@TDInterstitialVideoActivity).a(this).X()
        }
        adHolder?.listener?.onVideoImpressed()
    }

    override fun onVideoPaused() {
        adHolder?.listener?.onVideoPaused()
    }

    override fun onVideoResumed() {
        adHolder?.listener?.onVideoResumed()
    }

    override fun onVideoShowedError() {
        adHolder?.listener?.onVideoShowedError()
    }
}
