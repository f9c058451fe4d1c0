/*
 * Plays one video full screen with ExoPlayer, then swaps it for an end card that shows HTML, an
 * image or a bare clickable area. onCreate binds the views and builds the player. The player's
 * state listener starts and stops a once-per-second runnable on the main-thread handler, which
 * drives the skip countdown and the progress callbacks. onPause saves the position and releases
 * the player through setActive, and onResume rebuilds the player and seeks back. savedPosition and
 * playbackActive decide whether a rebuild may happen. Subclasses supply the media, the skip delay,
 * the banner content and the end-card source.
 */
package com.td.playercommon.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.td.common.utils.LogUtil
import com.td.common.view.BeautifulImageView
import com.td.common.view.ClickableWebView
import com.td.common.view.FeedbackDialog
import com.td.common.view.FullScreenActivity
import com.td.pack.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.video.VideoListener
import com.google.android.exoplayer2.Player

import kotlin.math.roundToInt

abstract class BaseVideoActivity : FullScreenActivity(), VideoCallbacks {

    /**
     * One tick per second, so the whole-second count shown by the countdown moves by about one
     * each tick.
     */
    private val progressIntervalMs = 1000L
    /**
     * The banner slide-out is posted on the same handler, so stopProgressTracking also drops it if
     * it has not run yet.
     */
    private val bannerHideDelayMs = 5000L

    private var videoView: TextureView? = null
    private val handler = Handler(Looper.getMainLooper())
    private var player: SimpleExoPlayer? = null
    /**
     * Kept across player rebuilds; initPlayer turns it into the new player's volume.
     */
    private var muted = false
    /**
     * Set once and never reset, so the close button is shown at most once per activity.
     */
    private var closeButtonShown = false
    /**
     * Set only when the end card uses HTML; onDestroy tears it down.
     */
    private var endCardWebView: WebView? = null
    private lateinit var bannerView: ViewGroup
    private lateinit var bannerPlayButton: View
    private lateinit var feedbackButton: ImageView
    private lateinit var muteButton: ImageView
    private lateinit var closeBtn: ImageView
    private lateinit var containerView: ViewGroup
    private lateinit var buttonsContainer: ViewGroup
    private lateinit var skipTextView: TextView
    /**
     * Nullable because setActive(false) clears it, after which the aspect-ratio listener has
     * nothing to update.
     */
    private var contentFrame: AspectRatioFrameLayout? = null
    private var playButtonAnimator: Animator? = null
    // C.TIME_UNSET means no saved position; Long.MIN_VALUE marks a finished video.
    private var savedPosition = C.TIME_UNSET
    /**
     * Becomes false after the video ends, after the end card is shown and on destroy. onPause and
     * onResume do nothing while it is false, so a finished or closed video is never rebuilt.
     */
    private var playbackActive = true
    /**
     * Chooses between the impressed and the resumed callback for each newly built player.
     */
    private var firstStart = true

    /**
     * Reposts itself until the handler is cleared. For example, with position 2400 ms and duration
     * 10000 ms, seconds is 2 and progress is 24.
     */
    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            val currentPlayer = player
            if (currentPlayer != null) {
                val position = currentPlayer.currentPosition
                val duration = currentPlayer.duration.toFloat()
                val seconds = ((position / 1000.0f).roundToInt())
                updateSkipCountdown(seconds)
                onProgressChanged(((position / duration) * 100).toInt(), seconds)
            }
            // Posts the next tick even when the player is null, so the loop stops only through
            // stopProgressTracking.
            handler.postDelayed(this, progressIntervalMs)
        }
    }

    /**
     * With a delay of 5 and 2 seconds played, the label shows 3. The close button appears on the
     * first tick where seconds reaches the delay, and the flag keeps it from being shown twice.
     */
    fun updateSkipCountdown(seconds: Int) {
        val remaining = getSkipDelaySeconds() - seconds
        if (seconds < getSkipDelaySeconds()) {
            // The label is updated only before the delay is reached; after that it is hidden by
            // showCloseButton.
            skipTextView.setText(String.format(resources.getString(R.string.td_skip_after_seconds), remaining))
        }
        if (seconds >= getSkipDelaySeconds() && !closeButtonShown) {
            closeButtonShown = true
            showCloseButton()
        }
    }

    private fun showCloseButton() {
        skipTextView.setVisibility(View.GONE)
        closeBtn.setVisibility(View.VISIBLE)
    }

    private fun startProgressTracking() {
        // Each return to READY restarts the one runnable rather than adding another copy.
        handler.removeCallbacks(progressRunnable)
        handler.post(progressRunnable)
    }

    /**
     * Removes every pending callback on this handler, not just the progress runnable.
     */
    private fun stopProgressTracking() {
        handler.removeCallbacksAndMessages(null)
    }

    protected abstract fun isBannerEnabled(): Boolean

    protected abstract fun getMediaSource(): MediaSource

    protected abstract fun bindBannerViews(icon: ImageView, title: TextView, desc: TextView)

    /**
     * Compared against the rounded seconds played, not against the remaining time.
     */
    protected abstract fun getSkipDelaySeconds(): Int

    /**
     * Views must be bound before initPlayer, because the player attaches to videoView and reports
     * its size to contentFrame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.td_activity_common_video_land)
        bindViews()
        initPlayer()
    }

    /**
     * setActive(false) releases the player and drops the view references before the animations and
     * the end-card WebView are cleaned up.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopProgressTracking()
        setActive(false)
        clearAnimations()
        destroyEndCardWebView()
    }

    /**
     * The back key is consumed, so the screen can be left only through the end card's close
     * button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * setActive(true) saves the position and releases the player but keeps playbackActive true, so
     * the following onResume rebuilds the player.
     */
    override fun onPause() {
        super.onPause()
        if (!playbackActive) return
        stopProgressTracking()
        onVideoPaused()
        setActive(true)
    }

    /**
     * On the first resume after onCreate the player already exists, so initPlayer returns without
     * building another one.
     */
    override fun onResume() {
        super.onResume()
        if (!playbackActive) return
        initPlayer()
    }

    private fun bindViews() {
        contentFrame = requireViewById(R.id.td_exo_content_frame)

        containerView = requireViewById(R.id.td_container_video)

        buttonsContainer = requireViewById(R.id.td_container_video_buttons)

        val bannerLayout = requireViewById<ViewGroup>(R.id.td_ll_video_banner)
        bannerLayout.setOnClickListener { onBannerClicked() }
        bannerView = bannerLayout

        bannerPlayButton = requireViewById(R.id.td_btn_video_banner)

        val textureView = requireViewById<TextureView>(R.id.td_sv_video)
        textureView.setOnClickListener { onVideoClicked() }
        videoView = textureView

        skipTextView = requireViewById(R.id.td_tv_video_skip)


        val feedbackBtn = requireViewById<ImageView>(R.id.td_btn_video_feedback)
        feedbackBtn.setOnClickListener { showFeedbackDialog() }
        feedbackButton = feedbackBtn

        val muteBtn = requireViewById<ImageView>(R.id.td_btn_video_mute)
        // toggleMute flips muted before the icon is picked, so the icon shows the new state.
        muteBtn.setOnClickListener {
            toggleMute()
            muteBtn.setImageResource(
                if (muted) R.drawable.td_icon_volume_off else R.drawable.td_icon_volume_on
            )
        }
        muteButton = muteBtn

        val closeBtn = requireViewById<ImageView>(R.id.td_btn_video_close)
        closeBtn.setOnClickListener {
            // Passes true when the video has not finished, meaning it was skipped, and false after
            // it ended.
            onVideoClosed(savedPosition != Long.MIN_VALUE)
            showEndCard()
        }
        this.closeBtn = closeBtn


        val bgView = requireViewById<ImageView>(R.id.td_iv_video_background)
        // Loads only frame 0 of the background source and blurs it.
        Glide.with(bgView)
            .applyDefaultRequestOptions(RequestOptions().frame(0L))
            .load(getBackgroundImageUrl())
            .apply(RequestOptions.bitmapTransform(com.td.common.glide.transformation.BlurTransformation(bgView.context)))
            .into(bgView)

        if (isBannerEnabled()) {
            bannerView.setVisibility(View.VISIBLE)
            onBannerImpressed()
            val bannerIcon = requireViewById<ImageView>(R.id.td_iv_video_banner_icon)
            val bannerTitle = requireViewById<TextView>(R.id.td_tv_video_banner_title)
            val bannerDesc = requireViewById<TextView>(R.id.td_tv_video_banner_desc)
            bindBannerViews(bannerIcon, bannerTitle, bannerDesc)
            // Posted so the button is laid out first; otherwise its width and height are 0 and the
            // pivot lands in the corner.
            bannerPlayButton.post { animatePlayButton() }
            handler.postDelayed({ hideBanner() }, bannerHideDelayMs)
            return
        }
        bannerView.setVisibility(View.GONE)
    }

    abstract fun getBackgroundImageUrl(): String?

    private fun hideBanner() {
        // Slides the banner down by its own height, which moves it out of its place.
        val bannerHeight = bannerView.height.toFloat()
        val animator = ObjectAnimator.ofFloat(bannerView, "translationY", 0.0f, bannerHeight)
        animator.setDuration(300L)
        animator.setInterpolator(AccelerateInterpolator())
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // The wobble has infinite repeats, so it must be cancelled when the banner is
                // hidden.
                playButtonAnimator?.cancel()
                bannerView.setVisibility(View.GONE)
            }
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        })
        animator.start()
    }

    private fun animatePlayButton() {
        val centerX = bannerPlayButton.width.toFloat() / 2.0f
        val centerY = bannerPlayButton.height.toFloat() / 2.0f
        bannerPlayButton.setPivotX(centerX)
        bannerPlayButton.setPivotY(centerY)

        // The rotation wobbles between -5 and 5 degrees and repeats until cancelled.
        val animator = ObjectAnimator.ofFloat(bannerPlayButton, "rotation", 0.0f, -5.0f, 5.0f, -5.0f, 5.0f, 0.0f)
        animator.setDuration(500L)
        animator.setRepeatMode(ValueAnimator.REVERSE)
        animator.setRepeatCount(ValueAnimator.INFINITE)
        animator.start()
        playButtonAnimator = animator
    }

    /**
     * Reached from the close button and from a player error. setActive(false) releases the player
     * and blocks later rebuilds, even when the video was not finished.
     */
    private fun showEndCard() {
        setActive(false)
        buttonsContainer.setVisibility(View.GONE)
        containerView.addView(createEndCardView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        onEndCardImpressed()
    }

    private fun showFeedbackDialog() {
        FeedbackDialog().show(this) { reason ->
            Toast.makeText(this, getString(R.string.td_submit_success), Toast.LENGTH_LONG).show()
            onFeedBackSubmit(reason)
        }
    }

    private fun createEndCardView(): View {
        // Inflated without a parent and then added over the whole video container.
        val endCardView = LayoutInflater.from(this).inflate(R.layout.td_endcard, null, false) as FrameLayout
        val closeButton = endCardView.requireViewById<ImageView>(R.id.td_iv_endcard_close)
        closeButton.setOnClickListener {
            finish()
        }

        val container = endCardView.requireViewById<ViewGroup>(R.id.td_endcard_container)
        val content = createEndCardContent()
        if (content != null) {
            container.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            // When there is no HTML and no image, the empty container itself becomes the clickable
            // end card.
            container.setOnClickListener { onEndCardClicked() }
        }
        // Keeps the close button above content that was added after it.
        endCardView.bringChildToFront(closeButton)
        return endCardView
    }

    /**
     * HTML is preferred over the image. Null is returned when both are null or empty.
     */
    private fun createEndCardContent(): View? {
        val  html = getEndCardHtml()
        return if (html != null && html.isNotEmpty()) {
            ClickableWebView(this).apply {
                setClickCallback { onEndCardClicked() }
                // getEndCardHtml is called again here, and it is loaded with a null base URL.
                loadDataWithBaseURL(null, getEndCardHtml() ?: "", "text/html", "utf-8", null)
                endCardWebView = this
            }
        }  else getEndCardImageUrl()?.let {
            if (it.isNotEmpty()) {
                BeautifulImageView(this).apply {
                    setOnClickListener { onEndCardClicked() }
                    loadImage(getEndCardImageUrl() ?: "")
                }
            } else null
        }
    }

    abstract fun getEndCardHtml(): String?
    abstract fun getEndCardImageUrl(): String?

    private fun initPlayer() {
        if (savedPosition == Long.MIN_VALUE) return
        val hasSavedPosition = savedPosition != C.TIME_UNSET
        if (player == null) {
            player = SimpleExoPlayer.Builder(this).setTrackSelector(DefaultTrackSelector(this)).build().apply {
                playWhenReady = true
                addVideoListener(object : VideoListener {
                    override fun onRenderedFirstFrame() {}

                    override fun onVideoSizeChanged(
                        width: Int,
                        height: Int,
                        unappliedRotationDegrees: Int,
                        pixelWidthHeightRatio: Float
                    ) {
                        player?.also {
                            // For example, 1920x1080 with a pixel ratio of 1.0 gives about 1.78. A
                            // zero dimension falls back to a square 1.
                            val aspectRatio = if (height != 0 && width != 0) {
                                width.toFloat() * pixelWidthHeightRatio / height.toFloat()
                            } else {
                                1f
                            }
                            contentFrame?.videoAspectRatio = aspectRatio
                        }
                    }
                })
                addListener(object : Player.EventListener {
                    override fun onPlayerError(error: ExoPlaybackException) {
                        super.onPlayerError(error)
                        LogUtil.d("on play error " + error)
                        // An error goes straight to the end card, which also releases this player.
                        onVideoShowedError()
                        showEndCard()
                    }

                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        super.onPlayerStateChanged(playWhenReady, playbackState)
                        // READY can be reached more than once, for example after buffering;
                        // startProgressTracking restarts the single runnable each time.
                        if (playbackState == Player.STATE_READY) {
                            startProgressTracking()
                        } else if (playbackState == Player.STATE_ENDED) {
                            stopProgressTracking()
                            // Set before setActive(false), so the finished marker is not
                            // overwritten by the current position.
                            savedPosition = Long.MIN_VALUE
                            // The countdown ends with the video, even one shorter than the delay.
                            updateSkipCountdown(maxOf((duration / 1000L).toInt(), getSkipDelaySeconds()))
                            onProgressChanged(100, (duration / 1000L).toInt())
                            onVideoEnd()
                            setActive(false)
                        }
                    }
                })
                setVideoTextureView(videoView)
                volume = if (muted) 0.0f else 1.0f
                if (hasSavedPosition) {
                    seekTo(savedPosition)
                }
                prepare(getMediaSource(), !hasSavedPosition, false)
            }
            // The first player built reports an impression; later rebuilds after a pause report a
            // resume.
            if (!firstStart) {
                onVideoResumed()
            } else {
                onVideoImpressed()
            }
            firstStart = false
        }
    }

    private fun toggleMute() {
        // The volume is chosen from the old value of muted, before the flip.
        player?.volume = if (muted) 1.0f else 0.0f
        muted = !muted
        onMuteStateChanged(muted)
    }

    private fun clearAnimations() {
        playButtonAnimator?.cancel()
        // clearAnimation affects view animations only; the ObjectAnimator slide-out is not stopped
        // by it.
        bannerView.clearAnimation()
    }

    private fun destroyEndCardWebView() {
        // Blanks the page and detaches the view from its parent before it is destroyed, and the
        // reference is cleared at the end.
        endCardWebView?.loadUrl("about:blank")
        endCardWebView?.let {
            if (it.parent != null) {
                endCardWebView!!.parent.let {
                    (it as ViewGroup).removeView(endCardWebView)
                }
            }
        }
        endCardWebView?.stopLoading()
        endCardWebView?.getSettings()?.setJavaScriptEnabled(false)
        endCardWebView?.clearHistory()
        endCardWebView?.clearCache(true)
        endCardWebView?.removeAllViewsInLayout()
        endCardWebView?.removeAllViews()
        endCardWebView?.destroy()
        endCardWebView = null
    }

    /**
     * Records the position, except after the finish marker is set, releases any player, and when
     * inactive drops the texture and frame references.
     */
    private fun setActive(active: Boolean) {
        playbackActive = active
        val currentPlayer = player
        // The position is saved only while the finished marker is not set, so the marker survives
        // this call; the player is released either way.
        if (currentPlayer != null) {
            if (savedPosition != Long.MIN_VALUE) {
                // maxOf keeps the saved value at least C.TIME_UNSET.
                savedPosition = maxOf(C.TIME_UNSET, currentPlayer.currentPosition)
            }
            currentPlayer.release()
            player = null
        }
        // After this, a rebuilt player would have no texture view, but playbackActive is false, so
        // onResume does not rebuild it.
        if (!active) {
            videoView = null
            contentFrame = null
        }
    }
}
