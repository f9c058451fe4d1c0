/*
 * A full-screen splash view that inflates its layout, shows the bean's image and a skip label, and
 * reports to SplashAd's callbacks. On first becoming visible it reports a show or a partial show
 * and starts a countdown. An image click reports a click, while skip or the end of the countdown
 * reports a dismiss; each report builds a fresh callback object through createListener.
 */
package com.td.splash

import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.td.common.ext.isAtBegin
import com.td.common.ext.isViewAreaVisible
import com.td.common.view.BeautifulImageView
import com.td.pack.R

class TDSplashView(context: Context, private val splashAd: SplashAd) : RelativeLayout(context) {
    /**
     * Declared above init so initViews sees 5 for the skip label; a property declared below init
     * would still read 0 there.
     */
    private var countdownSeconds = 5
    /**
     * Created on first use, normally in onWindowShown, so its length comes from countdownSeconds
     * at that moment: 5 gives 5000 ms with 1000 ms ticks.
     */
    private val countDownTimer: SkipCountDownTimer by lazy {
        SkipCountDownTimer(context, countdownSeconds * 1000L, 1000)
    }
    private var countdownStarted: Boolean = false

    init {
        initViews()
    }

    private lateinit var mainImageView: BeautifulImageView
    private lateinit var skipBtn: TextView
    private lateinit var feedbackButton: View

    private fun onMainImageClicked(v: View) {
        splashAd.createListener().onAdClicked()
    }

    override fun onDetachedFromWindow() {
        // Cancelling keeps onFinish from reporting a dismiss after the view has left the window.
        countDownTimer.cancel()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE && !countdownStarted) {
            // Posted so the checks in onWindowShown run after work already queued on the view's
            // thread, such as layout.
            post {
                onWindowShown()
            }
        }
    }

    private fun onSkipClicked(v: View) {
        splashAd.createListener().onAdDismissed()
    }

    private fun onWindowShown() {
        // Counts as shown only when isViewAreaVisible passes with threshold 0.6f and isAtBegin
        // holds; otherwise only an impression is tracked.
        if (isViewAreaVisible(this, 0.6f) && isAtBegin(this)) {
            splashAd.createListener().onAdShowed()
        } else {
            splashAd.createListener().onAdNotFullyShow()
        }
        countDownTimer.start()
        countdownStarted = true
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.td_splash_land, this)
        this.skipBtn = findViewById<TextView>(R.id.td_btn_splash_skip)!!.apply {
            val text = String.format(context.getString(R.string.td_skip_with_seconds), countdownSeconds)
            setText(text)
            setOnClickListener {
                onSkipClicked(it)
            }
        }
        this.feedbackButton = findViewById<View>(R.id.td_btn_splash_feedback)!!

        this.mainImageView = findViewById<BeautifulImageView>(R.id.td_iv_splash_main)!!.apply {
            loadImage(splashAd.getBean().imageUrl)
            setOnClickListener {
                onMainImageClicked(it)
            }
        }
    }

    private inner class SkipCountDownTimer(
        private val context: Context,
        millisInFuture: Long,
        countDownInterval: Long
    ) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            skipBtn.setText(context.getString(R.string.td_skip))
            // Ending the countdown dismisses the ad the same way the skip button does.
            splashAd.createListener().onAdDismissed()
        }

        override fun onTick(millisUntilFinished: Long) {
            // With countdownSeconds at 5, the first tick shows 5 and leaves 4 for the next one.
            skipBtn.post {
                // shows the current second, then counts down
                val text = String.format(
                    context.getString(R.string.td_skip_with_seconds),
                    this@TDSplashView.countdownSeconds--
                )
                skipBtn.text = text
            }
        }

    }
}
