/*
 * Shows a banner's HTML in a web view with a close button and an ad logo on top, sized from the
 * banner config. Visibility is polled on the main thread through a Handler that calls back into
 * handleMessage; scheduleCheck starts polling, and cancelChecks stops it and resets the count.
 * Attaching and reloading both start a poll. The first visible check after creation or reload
 * reports onAdShowed, later ones report onAdNotFirstTimeShown, and passing the check limit reports
 * onAdNotFullyShow. release stops polling, detaches the view and destroys the web view, after
 * which reload no longer loads content.
 */
package com.td.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.td.common.ext.isVisibleOnScreen
import com.td.common.utils.DimenUtil
import com.td.common.utils.LogUtil
import com.td.common.view.ClickableWebView
import com.td.common.view.CommonRadiusView
import com.td.core.context.AppContext
import com.td.out.TDBannerConfig
import com.td.pack.R
import java.util.concurrent.atomic.AtomicInteger

class TDBannerView(context: Context, private val bannerAd: BannerAd) :
    CommonRadiusView(DimenUtil.dp2px(context, 2.0f), context), Handler.Callback {

    private var needsDataLoad: Boolean = true
    private var firstShown: Boolean = false
    private var checkScheduled: Boolean = false

    private val handler = Handler(Looper.getMainLooper(), this)

    private var webView: WebView? = null

    private val checkIntervalMs = 1000L
    private val maxChecks = 600
    private val checkCount = AtomicInteger(0)

    init {
        setupViews()
    }

    /**
     * Returns at once when already released, so a second release skips this.
     */
    private fun releaseWebView() {
        val wv = webView ?: return
        wv.loadUrl("about:blank")
        (wv.parent as ViewGroup?)?.removeView(wv)
        wv.stopLoading()
        wv.settings.javaScriptEnabled = false
        wv.clearHistory()
        wv.clearCache(true)
        wv.removeAllViewsInLayout()
        wv.removeAllViews()
        wv.destroy()
        webView = null
    }

    private fun dismissAd() {
        // release runs first, so polling has stopped and the web view is destroyed before the
        // dismissal pauses refresh and reaches the app.
        release()
        bannerAd.createListener().onAdDismissed()
    }

    private fun createCloseButton(): View {
        return FrameLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                DimenUtil.dp2px(this.context, 16.0f),
                DimenUtil.dp2px(this.context, 16.0f)
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            background = this.context.resources.getDrawable(R.drawable.td_bg_tr_bl_2)
            addView(ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    DimenUtil.dp2px(this.context, 10.0f),
                    DimenUtil.dp2px(this.context, 10.0f)
                ).apply { gravity = Gravity.CENTER }
                setImageDrawable(this.context.resources.getDrawable(R.drawable.td_icon_close))
            })
            setOnClickListener { dismissAd() }
        }
    }

    private fun createLogoView(): View {
        return FrameLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                DimenUtil.dp2px(this.context, 54.0f),
                DimenUtil.dp2px(this.context, 16.0f)
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            background = this.context.resources.getDrawable(R.drawable.td_bg_tl_br_2)
            addView(ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    DimenUtil.dp2px(this.context, 40.0f),
                    DimenUtil.dp2px(this.context, 10.0f)
                ).apply { gravity = Gravity.CENTER }
                setImageDrawable(this.context.resources.getDrawable(R.drawable.td_img_ad_logo))
            })
        }
    }

    private fun createWebView(): View {
        return ClickableWebView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            webView = this
        }.also { it.setClickCallback { notifyClicked() } }
    }

    private fun setupViews() {
        // Added first, so the close button and logo added after it are drawn over the page.
        addView(createWebView())
        addView(createCloseButton())
        addView(createLogoView())
        applyBannerSize(bannerAd.getConfig())
    }

    private fun scheduleCheck() {
        // Keeps attach and reload from starting two polling chains at once.
        if (checkScheduled) return
        checkScheduled = true
        handler.sendEmptyMessage(0)
    }

    private fun cancelChecks() {
        checkScheduled = false
        checkCount.set(0)
        // Removing all messages drops any pending delayed check, so the chain stops even
        // mid-interval.
        handler.removeCallbacksAndMessages(null)
    }

    fun release() {
        cancelChecks()
        // If the view is attached, removing it runs onDetachedFromWindow, which also cancels
        // checks and pauses refresh.
        parent?.let { (it as ViewGroup).removeView(this) }
        releaseWebView()
    }

    // Polls visibility once per interval until the banner is seen or the check limit is passed.
    override fun handleMessage(msg: Message): Boolean {
        // The old count is compared, so checks numbered 0 through 600 poll, and check 601, about
        // 601 seconds after the first, reports onAdNotFullyShow instead.
        if (checkCount.getAndIncrement() > maxChecks) {
            bannerAd.createListener().onAdNotFullyShow()
            cancelChecks()
            return true
        }
        if (isViewVisible()) {
            // After a reload firstShown is false again, so the new bean's first sighting also goes
            // through onAdShowed.
            if (firstShown.not()) {
                LogUtil.d("banner首次可见了，需要走展示之后的上报以及回调流程, placementId: ${bannerAd.getBean().unitId} requestId: ${bannerAd.getBean().id}")
                firstShown = true
                bannerAd.createListener().onAdShowed()
                cancelChecks()
            } else {
                bannerAd.createListener().onAdNotFirstTimeShown()
                cancelChecks()
            }
        } else {
            // Only this branch re-arms the poll; both visible outcomes end it until the next
            // attach or reload.
            handler.sendEmptyMessageDelayed(0, checkIntervalMs)
        }
        return true
    }

    fun reload() {
        firstShown = false
        // If a poll is already running, it continues with its current count rather than starting
        // over.
        scheduleCheck()
        webView?.apply {
            // Blanking first clears the old page before the new bean's adm is loaded.
            loadUrl("about:blank")
            loadDataWithBaseURL(null, bannerAd.getBean().adm, "text/html", "utf-8", null)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        LogUtil.d("banner attach")
        scheduleCheck()
        // Content is loaded on the first attach only; later attaches keep the page already shown.
        if (needsDataLoad) {
            webView?.apply {
                loadDataWithBaseURL(null, bannerAd.getBean().adm, "text/html", "utf-8", null)
            }
            needsDataLoad = false
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LogUtil.d("banner detach")
        cancelChecks()
        // Notifying detachment pauses refresh until the banner is seen again.
        bannerAd.createListener().onAdDetachedFromWindow()
    }

    private fun applyBannerSize(config: TDBannerConfig) {
        // The when is an expression over the enum, so a new BannerSize needs a branch here before
        // this compiles; sizes are in dp, so W_300_H_250 is 300 by 250 dp.
        layoutParams = when (config.bannerSize) {
            TDBannerConfig.BannerSize.W_320_H_50 -> ViewGroup.LayoutParams(
                DimenUtil.dp2px(AppContext.instance.getAppContext(), 320.0f),
                DimenUtil.dp2px(AppContext.instance.getAppContext(), 50.0f)
            )
            TDBannerConfig.BannerSize.W_300_H_250 -> ViewGroup.LayoutParams(
                DimenUtil.dp2px(AppContext.instance.getAppContext(), 300.0f),
                DimenUtil.dp2px(AppContext.instance.getAppContext(), 250.0f)
            )
            TDBannerConfig.BannerSize.W_320_H_90 -> ViewGroup.LayoutParams(
                DimenUtil.dp2px(AppContext.instance.getAppContext(), 320.0f),
                DimenUtil.dp2px(AppContext.instance.getAppContext(), 90.0f)
            )
            TDBannerConfig.BannerSize.W_728_H_90 -> ViewGroup.LayoutParams(
                DimenUtil.dp2px(AppContext.instance.getAppContext(), 728.0f),
                DimenUtil.dp2px(AppContext.instance.getAppContext(), 90.0f)
            )
            TDBannerConfig.BannerSize.W_800_H_600 -> ViewGroup.LayoutParams(
                DimenUtil.dp2px(AppContext.instance.getAppContext(), 800.0f),
                DimenUtil.dp2px(AppContext.instance.getAppContext(), 600.0f)
            )
        }
    }

    fun isViewVisible(): Boolean {
        // Requires both the app being in the foreground and the view being on screen; BannerAd's
        // refresh interceptor returns the negation of this.
        return AppContext.instance.isForeground() && isVisibleOnScreen()
    }

    private fun notifyClicked() {
        // Routed through BannerAd's listener, which tracks the click before telling the app.
        bannerAd.createListener().onAdClicked()
    }
}
