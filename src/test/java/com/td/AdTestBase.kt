package com.td

import android.app.Activity
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import com.td.core.TDError
import com.td.core.context.AppContext
import com.td.out.*
import com.td.stub.backend.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

/**
 * What the ad tests share: a load that waits for its answer, a listener that records the ad's
 * events, the event types the stand-in received, a visible host activity and the player's decoder.
 */
abstract class AdTestBase : SdkTestBase() {

    /** The outcome of a load: the ad or the error, once [done]. */
    class Loaded<A> {
        @Volatile var ad: A? = null
        @Volatile var error: TDError? = null
        val done get() = ad != null || error != null
    }

    fun <A> Loaded<A>.await(): Loaded<A> = also { assertTrue("no load answer", waitUntil { done }) }

    fun banner(placement: String = StubBackend.BANNER) = Loaded<TDBanner>().also { r ->
        TDBanner.load(placement, TDBannerConfig(TDBannerConfig.BannerSize.W_320_H_50), object : TDBannerLoadListener {
            override fun onAdLoaded(ad: TDBanner) { r.ad = ad }
            override fun onError(error: TDError) { r.error = error }
        })
    }

    fun splash(placement: String = StubBackend.SPLASH) = Loaded<TDSplash>().also { r ->
        TDSplash.load(placement, TDSplashConfig(), object : TDSplashLoadListener {
            override fun onAdLoaded(ad: TDSplash) { r.ad = ad }
            override fun onError(error: TDError) { r.error = error }
        })
    }

    fun interstitial(placement: String) = Loaded<TDInterstitial>().also { r ->
        TDInterstitial.load(placement, TDInterstitialConfig(), object : TDInterstitialLoadListener {
            override fun onAdLoaded(ad: TDInterstitial) { r.ad = ad }
            override fun onError(error: TDError) { r.error = error }
        })
    }

    fun reward(placement: String = StubBackend.REWARD_VIDEO) = Loaded<TDRewardVideo>().also { r ->
        TDRewardVideo.load(placement, TDRewardVideoConfig("user-1"), object : TDRewardVideoLoadListener {
            override fun onAdLoaded(ad: TDRewardVideo) { r.ad = ad }
            override fun onError(error: TDError) { r.error = error }
        })
    }

    /** Every callback of every ad type, by name. */
    open class Recorder : TDBannerEventListener, TDSplashEventListener, TDInterstitialEventListener,
        TDRewardVideoEventListener {
        val calls = mutableListOf<String>()
        var reward: TDRewardItem? = null
        override fun onAdShowed() { calls += "showed" }
        override fun onAdDismissed() { calls += "dismissed" }
        override fun onAdClicked() { calls += "clicked" }
        override fun onAdShowedFail(error: TDError) { calls += "showFailed" }
        override fun onRewardedSuccess(item: TDRewardItem) { reward = item; calls += "rewarded" }
        override fun onRewardedFail() { calls += "rewardFailed" }
    }

    /** The event types the stand-in received for [placementId]. */
    fun events(placementId: String): List<String> = backend.requests(StubBackend.EVENT_PATH)
        .map { JSONObject(it.body) }
        .filter { it.optString("placementId") == placementId }
        .map { it.getString("eventType") }

    fun requested(path: String): Boolean = backend.requests(path).isNotEmpty()

    /** Lets [millis] pass on the main looper's clock, running what falls due. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Robolectric gives each test a new application, while AppContext keeps the first one it was
     * given; the next TDSDK.init takes this test's application, as one app's process would.
     */
    @Before
    fun followTestApplication() {
        AppContext::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Moves the main looper's clock on in 50 ms steps, giving the player's threads real time to
     * follow, until [done] holds; false once [maxMillis] have passed on the clock.
     */
    fun runClock(maxMillis: Long, done: () -> Boolean = { false }): Boolean {
        var passed = 0L
        while (!done()) {
            if (passed >= maxMillis) return false
            advance(50)
            Thread.sleep(30)
            passed += 50
        }
        return true
    }

    /** A started activity whose window is visible (Robolectric leaves the app window hidden). */
    fun hostActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also {
        it.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        advance(20)
    }

    /** Starts the activity of the next intent the SDK started. */
    fun startNext(): ActivityController<Activity> {
        val intent: Intent = shadowOf(context).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * Registers a decoder that copies its input for H.264, so the player can play the stand-in's
     * video.
     */
    fun addVideoDecoder() {
        val name = "test.avc.decoder"
        val level = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileHigh
            level = CodecProfileLevel.AVCLevel52
        }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(false)
            .setProfileLevels(arrayOf(level))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build()
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) })
    }
}
