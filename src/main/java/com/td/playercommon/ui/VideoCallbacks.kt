package com.td.playercommon.ui

/**
 * Player events that BaseVideoActivity raises and each video ad turns into trackers and
 * listener calls.
 */
interface VideoCallbacks {
    fun onVideoShowedError()

    fun onVideoImpressed()

    fun onVideoEnd()

    /**
     * [isSkip] is true when the user closed the video before it finished.
     */
    fun onVideoClosed(isSkip: Boolean)

    fun onVideoClicked()

    fun onVideoResumed()

    fun onVideoPaused()

    /**
     * [progress] is the percentage played, [currentPosition] the seconds played.
     */
    fun onProgressChanged(progress: Int, currentPosition: Int)

    fun onMuteStateChanged(muted: Boolean)

    /**
     * [feedbackType] is the chosen reason, 0..3.
     */
    fun onFeedBackSubmit(feedbackType: Int)

    fun onEndCardClicked()

    fun onEndCardImpressed()

    fun onBannerClicked()

    fun onBannerImpressed()
}
