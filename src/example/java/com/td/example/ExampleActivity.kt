/*
 * Runs the SDK end to end from one Activity. onCreate makes a FrameLayout the whole content view,
 * can point the config URL at the value of an intent extra, and initializes TDSDK with app id 7.
 * Only a successful init calls loadAds, which starts four loads that do not depend on each other.
 * Each load listener logs the bid price and attaches an Events printer. It then either adds the
 * ad's view to the shared layout (banner, splash) or calls show (interstitial, rewarded video).
 */
package com.td.example

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import com.td.core.TDConfig
import com.td.core.TDError
import com.td.core.TDSDK
import com.td.out.*

/**
 * An app's Activity using the SDK: points it at the backend named by the intent extra
 * [EXTRA_CONFIG_URL] (else the system property td.config.url already set), inits it, then loads a
 * banner, a splash, an interstitial and a rewarded video, shows each, and prints every callback.
 */
class ExampleActivity : Activity() {

    // Assigned in onCreate before TDSDK.init is called; loadAds runs only from the init success
    // callback, so every ad callback finds it set.
    lateinit var layout: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = FrameLayout(this)
        setContentView(layout)
        // Set before TDSDK.init so anything init reads from td.config.url already sees it; without
        // the extra the property keeps its previous value.
        intent.getStringExtra(EXTRA_CONFIG_URL)?.let { System.setProperty("td.config.url", it) }
        TDSDK.init(this, TDConfig.Builder().setAppId(7).build(), object : TDSDK.InitCallback {
            override fun onSDKInitSuccess() {
                log("init success")
                loadAds()
            }

            override fun onSDKInitFail(error: TDError) = log("init failed: $error")
        })
    }

    private fun loadAds() {
        TDBanner.load("banner_html", TDBannerConfig(TDBannerConfig.BannerSize.W_320_H_50), object : TDBannerLoadListener {
            override fun onAdLoaded(ad: TDBanner) {
                log("banner loaded, price ${ad.getBidPrice()}")
                ad.setEventListener(Events("banner"))
                // -1 is MATCH_PARENT: full width, 150 px tall, pinned to the bottom of the
                // FrameLayout.
                layout.addView(ad.adView, FrameLayout.LayoutParams(-1, 150, Gravity.BOTTOM))
            }

            override fun onError(error: TDError) = log("banner error: $error")
        })
        TDSplash.load("splash_image", TDSplashConfig(), object : TDSplashLoadListener {
            override fun onAdLoaded(ad: TDSplash) {
                log("splash loaded, price ${ad.getBidPrice()}")
                // Kept in a local so the dismiss handler removes exactly the view that was added;
                // the !! throws if a loaded splash has no view.
                val view = ad.adView!!
                // An anonymous subclass keeps the Events logging and also takes the full-screen
                // splash off the layout once it is dismissed.
                ad.setEventListener(object : Events("splash") {
                    override fun onAdDismissed() {
                        super.onAdDismissed()
                        layout.removeView(view)
                    }
                })
                // MATCH_PARENT in both directions, so the splash fills the whole layout.
                layout.addView(view, FrameLayout.LayoutParams(-1, -1))
            }

            override fun onError(error: TDError) = log("splash error: $error")
        })
        TDInterstitial.load("interstitial_video", TDInterstitialConfig(), object : TDInterstitialLoadListener {
            override fun onAdLoaded(ad: TDInterstitial) {
                log("interstitial loaded, price ${ad.getBidPrice()}, ready ${ad.isReady()}")
                ad.setEventListener(Events("interstitial"))
                // Shown as soon as it loads; isReady is only logged, never checked before show.
                ad.show()
            }

            override fun onError(error: TDError) = log("interstitial error: $error")
        })
        TDRewardVideo.load("reward_video", TDRewardVideoConfig("example-user"), object : TDRewardVideoLoadListener {
            override fun onAdLoaded(ad: TDRewardVideo) {
                log("reward video loaded, price ${ad.getBidPrice()}, ready ${ad.isReady()}")
                ad.setEventListener(Events("reward video"))
                ad.show()
            }

            override fun onError(error: TDError) = log("reward video error: $error")
        })
    }

    /**
     * Prints the events of one ad; one class serves every ad type's event listener.
     */
    open class Events(private val name: String) : TDBannerEventListener, TDSplashEventListener,
        TDInterstitialEventListener, TDRewardVideoEventListener {
        override fun onAdShowed() = log("$name shown")
        override fun onAdDismissed() = log("$name dismissed")
        override fun onAdClicked() = log("$name clicked")
        override fun onAdShowedFail(error: TDError) = log("$name show failed: $error")
        override fun onRewardedSuccess(item: TDRewardItem) = log("$name rewarded: ${item.itemNumber} ${item.itemName}")
        override fun onRewardedFail() = log("$name reward failed")
    }

    companion object {
        /**
         * Key of the extra read in onCreate; ExampleRun sets it to the backend's config URL.
         */
        const val EXTRA_CONFIG_URL = "config_url"

        /**
         * Events is a nested, not inner, class, so it reaches this log through the companion
         * rather than through the Activity.
         */
        fun log(text: String) = println("[app] $text")
    }
}
