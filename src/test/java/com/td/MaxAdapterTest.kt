/*
 * Checks TDMaxAdapter through the AppLovin MAX adapter interfaces, with dynamic proxies standing
 * in for what MAX would pass. One listener proxy implements all three listener interfaces and
 * records each method name in order, keeping any View or MaxAdapterError it receives as the first
 * argument. The params proxy answers only server parameters, the third-party placement id and the
 * testing flag, and gives null for everything else. The first test initializes, then loads and
 * shows a banner, an interstitial and a rewarded ad in turn, and compares the full callback order.
 * The second test checks init failures for a missing or non-numeric app id, and show failures for
 * an ad that was never loaded.
 */
package com.td

import android.os.Bundle
import android.view.View
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.td.core.TDError
import com.td.interstitial.TDInterstitialImageActivity
import com.td.network.max.TDMaxAdapter
import com.td.rewardvideo.TDRewardVideoActivity
import com.td.stub.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy

class MaxAdapterTest : AdTestBase() {

    /**
     * Shared by all three formats, so the final assertion checks the order across the whole test.
     */
    private val calls = mutableListOf<String>()
    private var bannerView: View? = null
    private var displayError: MaxAdapterError? = null

    /** One listener for the three formats, recording what the adapter reports. */
    private val listener = Proxy.newProxyInstance(
        javaClass.classLoader,
        arrayOf(MaxAdViewAdapterListener::class.java, MaxInterstitialAdapterListener::class.java, MaxRewardedAdapterListener::class.java)
    ) { _, method, args ->
        calls += method.name
        (args?.firstOrNull() as? View)?.let { bannerView = it }
        (args?.firstOrNull() as? MaxAdapterError)?.let { displayError = it }
        // Null is the answer to every listener method, which fits the void methods called here.
        null
    }

    /** The parameters MAX hands an adapter. */
    private fun params(serverParameters: Bundle = Bundle(), placement: String = "") = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(MaxAdapterInitializationParameters::class.java, MaxAdapterResponseParameters::class.java)
    ) { _, method, _ ->
        when (method.name) {
            "getServerParameters" -> serverParameters
            "getThirdPartyAdPlacementId" -> placement
            "isTesting" -> false
            else -> null
        }
    }

    /**
     * Runs the adapter's init and waits for its completion callback, returning that callback's
     * status and message.
     */
    private fun initialize(adapter: TDMaxAdapter, appId: String?): Pair<InitializationStatus, String?> {
        var answer: Pair<InitializationStatus, String?>? = null
        // app_id is put only when given, so a null argument tests a missing key rather than an
        // empty value.
        val server = Bundle().apply { appId?.let { putString("app_id", it) } }
        adapter.initialize(params(server) as MaxAdapterInitializationParameters, hostActivity()) { status, message ->
            answer = status to message
        }
        assertTrue(waitUntil { answer != null })
        return answer!!
    }

    @Test
    fun adapterInitializesThenLoadsAndShowsEachFormat() {
        val activity = hostActivity()
        // The adapter is built around the MAX SDK instance for this activity.
        val adapter = TDMaxAdapter(AppLovinSdk.getInstance(activity))
        assertEquals("1.0.0" to "2.0.0.1", adapter.adapterVersion to adapter.sdkVersion)
        // An app id given as numeric text in the server parameters is expected to initialize
        // successfully.
        assertEquals(InitializationStatus.INITIALIZED_SUCCESS, initialize(adapter, "7").first)

        adapter.loadAdViewAd(params(placement = StubBackend.BANNER) as MaxAdapterResponseParameters, MaxAdFormat.BANNER, activity, listener as MaxAdViewAdapterListener)
        assertTrue(waitUntil { bannerView != null })
        // Displayed is reported only after the view is attached to the visible window, so the wait
        // follows setContentView.
        activity.setContentView(bannerView)
        assertTrue(waitUntil { "onAdViewAdDisplayed" in calls })

        val interstitial = params(placement = StubBackend.INTERSTITIAL_HTML) as MaxAdapterResponseParameters
        adapter.loadInterstitialAd(interstitial, activity, listener as MaxInterstitialAdapterListener)
        assertTrue(waitUntil { "onInterstitialAdLoaded" in calls })
        adapter.showInterstitialAd(interstitial, activity, listener)
        val shownInterstitial = startNext()
        assertTrue(shownInterstitial.get() is TDInterstitialImageActivity)
        // Destroying the interstitial's activity raises onInterstitialAdHidden before the rewarded
        // load, which keeps the callback order fixed.
        shownInterstitial.pause().stop().destroy()

        val rewarded = params(placement = StubBackend.REWARD_VIDEO) as MaxAdapterResponseParameters
        adapter.loadRewardedAd(rewarded, activity, listener as MaxRewardedAdapterListener)
        assertTrue(waitUntil { "onRewardedAdLoaded" in calls })
        adapter.showRewardedAd(rewarded, activity, listener)
        val shownRewarded = startNext()
        assertTrue(shownRewarded.get() is TDRewardVideoActivity)
        // Tearing down the rewarded activity raises onRewardedAdHidden, the last entry the
        // assertion below expects.
        shownRewarded.pause().stop().destroy()

        assertEquals(
            listOf("onAdViewAdLoaded", "onAdViewAdDisplayed", "onInterstitialAdLoaded", "onInterstitialAdDisplayed",
                "onInterstitialAdHidden", "onRewardedAdLoaded", "onRewardedAdDisplayed", "onRewardedAdHidden"),
            calls
        )
    }

    @Test
    fun adapterReportsParameterErrors() {
        val adapter = TDMaxAdapter(AppLovinSdk.getInstance(context))
        // A missing app_id and non-numeric text each fail init with their own message.
        assertEquals(InitializationStatus.INITIALIZED_FAILURE to "appId is null", initialize(adapter, null))
        assertEquals(InitializationStatus.INITIALIZED_FAILURE to "appId format error", initialize(adapter, "seven"))

        val unloaded = params(placement = StubBackend.INTERSTITIAL_HTML) as MaxAdapterResponseParameters
        // This adapter never loaded the placement, so the show reports AD_IS_INVALID's code
        // through a MaxAdapterError.
        adapter.showInterstitialAd(unloaded, hostActivity(), listener as MaxInterstitialAdapterListener)
        assertEquals(TDError.AD_IS_INVALID.code, displayError!!.code)
        adapter.showRewardedAd(unloaded, hostActivity(), listener as MaxRewardedAdapterListener)
        // Only the two display failures are recorded, with no loaded or displayed callbacks.
        assertEquals(listOf("onInterstitialAdDisplayFailed", "onRewardedAdDisplayFailed"), calls)
    }
}
