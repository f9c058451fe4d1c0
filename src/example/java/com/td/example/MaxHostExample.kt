/*
 * Exercises TDMaxAdapter the way an AppLovin MAX host would, without MAX's mediation itself.
 * Params implements both parameter interfaces, so one kind of object serves initialize, load and
 * show. A single reflective proxy implements all three adapter listener interfaces. run calls
 * initialize three times with different server parameters, and only a successful status starts the
 * loads. The proxy reacts to each loaded callback by attaching the banner view or calling the
 * matching show, passing the same listener the load used.
 */
package com.td.example

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.td.network.max.TDMaxAdapter
import java.lang.reflect.Proxy

/**
 * Plays AppLovin MAX's part for [TDMaxAdapter] and no more: shows that a missing app_id, a
 * non-numeric one and a show before load fail, then initializes it, loads a banner (put on
 * [activity]'s screen), an interstitial and a rewarded ad, shows each once loaded, and prints what
 * the adapter reports to its listeners.
 */
class MaxHostExample(private val activity: Activity) {

    /**
     * One adapter instance serves every initialize, load and show in run and in the proxy's
     * handler.
     */
    private val adapter = TDMaxAdapter(AppLovinSdk.getInstance(activity))

    /**
     * What MAX hands an adapter: [serverParameters] to initialize, [placement] to load and show.
     */
    class Params(private val serverParameters: Bundle = Bundle(), private val placement: String = "") :
        MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
        override fun getServerParameters() = serverParameters
        override fun getThirdPartyAdPlacementId() = placement
        override fun getAdUnitId() = "example-unit"
        override fun getLocalExtraParameters() = emptyMap<String, Any>()
        override fun getCustomParameters() = Bundle()
        override fun hasUserConsent(): Boolean? = null
        override fun isAgeRestrictedUser(): Boolean? = null
        override fun isDoNotSell(): Boolean? = null
        override fun getConsentString(): String? = null
        override fun isTesting() = false
        override fun getBidResponse() = ""
        override fun getBidExpirationMillis() = 0L
    }

    /**
     * The listener of all three formats: prints each call and does what MAX does next.
     */
    private val listener: Any = Proxy.newProxyInstance(
        javaClass.classLoader,
        arrayOf(MaxAdViewAdapterListener::class.java, MaxInterstitialAdapterListener::class.java, MaxRewardedAdapterListener::class.java)
    ) { _, method, args ->
        log(method.name + args.orEmpty().joinToString(prefix = "(", postfix = ")") { arg ->
            when (arg) {
                is MaxAdapterError -> "error ${arg.code} ${arg.message}"
                is MaxReward -> "reward ${arg.amount} ${arg.label}"
                else -> arg.javaClass.simpleName
            }
        })
        // After logging, only the three loaded callbacks lead to more work. The banner view goes
        // at the top of the content, 150 px tall; interstitial and rewarded are shown at once with
        // the same placement they loaded.
        when (method.name) {
            "onAdViewAdLoaded" -> activity.findViewById<ViewGroup>(android.R.id.content)!!
                .addView(args[0] as View, FrameLayout.LayoutParams(-1, 150, Gravity.TOP))
            "onInterstitialAdLoaded" -> adapter.showInterstitialAd(Params(placement = INTERSTITIAL), activity, interstitial)
            "onRewardedAdLoaded" -> adapter.showRewardedAd(Params(placement = REWARDED), activity, rewarded)
        }
        // The listener methods the adapter calls return nothing, so the handler returns null.
        null
    }
    /**
     * All three fields are the same proxy cast to each interface. The handler reads interstitial
     * and rewarded only when invoked, after construction has assigned them.
     */
    private val adView = listener as MaxAdViewAdapterListener
    private val interstitial = listener as MaxInterstitialAdapterListener
    private val rewarded = listener as MaxRewardedAdapterListener

    fun run() {
        log("adapter ${adapter.adapterVersion}, sdk ${adapter.sdkVersion}")
        // An empty Bundle carries no app_id; the no-op block would run only on a success status.
        initialize(Bundle()) {}
        // An app_id that is present but not a number.
        initialize(Bundle().apply { putString("app_id", "seven") }) {}
        log("show before load:")
        // Called before any load, to print what the adapter reports when asked to show an ad it
        // does not hold.
        adapter.showInterstitialAd(Params(placement = INTERSTITIAL), activity, interstitial)
        adapter.showRewardedAd(Params(placement = REWARDED), activity, rewarded)
        // Only this call passes a numeric app_id; its success callback starts all three loads back
        // to back.
        initialize(Bundle().apply { putString("app_id", "7") }) {
            adapter.loadAdViewAd(Params(placement = "banner_html"), MaxAdFormat.BANNER, activity, adView)
            adapter.loadInterstitialAd(Params(placement = INTERSTITIAL), activity, interstitial)
            adapter.loadRewardedAd(Params(placement = REWARDED), activity, rewarded)
        }
    }

    /**
     * Logs the status with the app_id that was sent (null when the bundle has none) and calls then
     * only on INITIALIZED_SUCCESS, so any other status ends the chain.
     */
    private fun initialize(serverParameters: Bundle, then: () -> Unit) {
        adapter.initialize(Params(serverParameters), activity) { status, message ->
            log("initialize with app_id ${serverParameters.getString("app_id")}: $status '$message'")
            if (status == MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS) then()
        }
    }

    companion object {
        /**
         * Shared by load and show, so each show names the placement its load requested.
         */
        const val INTERSTITIAL = "interstitial_html"
        const val REWARDED = "reward_video"

        fun log(text: String) = println("[max] $text")
    }
}
