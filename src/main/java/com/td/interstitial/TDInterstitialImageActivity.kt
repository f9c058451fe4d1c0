package com.td.interstitial

import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.td.common.view.ClickableWebView
import com.td.common.view.FullScreenActivity
import com.td.pack.R

/**
 * Shows the "adm" HTML of the interstitial registered under the "unit_id" extra full screen, with a
 * close button, and reports shown, clicked and dismissed to that ad's listener.
 */
class TDInterstitialImageActivity : FullScreenActivity() {

    private var adHolder: TDInterstitialImpl? = null
    private var unitId = ""
    private var webView: ClickableWebView? = null

    /**
     * With no impl registered for unitId the activity finishes at once; onDestroy still releases
     * the unit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        unitId = intent.getStringExtra("unit_id") ?: ""
        val impl = TDInterstitialImpl.getImpl(unitId) ?: run {
            finish()
            return
        }
        adHolder = impl
        val closeSize = (32 * resources.displayMetrics.density).toInt()
        val root = FrameLayout(this)
        webView = ClickableWebView(this).apply {
            setClickCallback { onAdClicked(impl) }
            loadDataWithBaseURL(null, impl.getBean().adm, "text/html", "utf-8", null)
        }
        root.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.td_icon_close)
            setOnClickListener { finish() }
        }, FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP or Gravity.END).apply {
            setMargins(closeSize / 2, closeSize / 2, closeSize / 2, closeSize / 2)
        })
        setContentView(root)
        impl.createListener().onAdShowed()
    }

    /**
     * Like a banner or splash click: trackers, then the market or the landing page.
     */
    private fun onAdClicked(impl: TDInterstitialImpl) {
        impl.trackClick(this)
        impl.createListener().onAdClicked()
    }

    override fun onDestroy() {
        // Dismissal is reported before the registry entry for unitId is released.
        adHolder?.createListener()?.onAdDismissed()
        TDInterstitialImpl.releaseImpl(unitId)
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
