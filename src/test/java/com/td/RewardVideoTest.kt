package com.td

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.td.common.view.ClickableWebView
import com.td.out.TDRewardItem
import com.td.pack.R
import com.td.rewardvideo.TDRewardVideoActivity
import com.td.stub.backend.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RewardVideoTest : AdTestBase() {

    private val recorder = Recorder()

    @Test
    fun rewardVideoTracksPlaybackAndRewardsAfterServerCallback() {
        addVideoDecoder()
        assertNull(initSdk())
        val ad = reward().await().ad!!
        ad.setEventListener(recorder)
        assertTrue(ad.isReady())

        ad.show()
        val controller = startNext()
        val activity = controller.get() as TDRewardVideoActivity
        val skip = activity.findViewById<TextView>(R.id.td_tv_video_skip)!!
        // The skip label gets text once the countdown runs; runClock also gives the player's
        // threads real time.
        assertTrue(runClock(3_000) { skip.text.isNotEmpty() })
        activity.findViewById<View>(R.id.td_btn_video_mute)!!.performClick()
        // Lets playback go on before the pause, so that the one-second progress tracker is
        // reached.
        runClock(600)
        // A pause followed by a resume is expected to send the pause and resume trackers.
        controller.pause().resume()
        val close = activity.findViewById<View>(R.id.td_btn_video_close)!!
        assertTrue(runClock(4_000) { close.isShown })
        // Closing before the video ends is expected to be tracked as skip and closeLinear.
        close.performClick()

        assertTrue(waitUntil { recorder.reward != null })
        assertEquals(TDRewardItem("coin", "10"), recorder.reward)
        // Exactly one reward callback request is sent, and it carries the user id given in
        // TDRewardVideoConfig.
        val callback = JSONObject(backend.requests(StubBackend.REWARD_CALLBACK_PATH).single().body)
        assertEquals("user-1", callback.getString("userId"))
        val vast = "/track/vast/reward_video/"
        val trackers = listOf("impression", "start", "progress-1s", "mute", "pause", "resume", "skip", "closeLinear", "companionView")
        assertTrue(waitUntil { trackers.all { requested(vast + it) } })
        val endCard = activity.findViewById<ViewGroup>(R.id.td_endcard_container)!!.getChildAt(0)
        assertTrue(endCard is ClickableWebView)

        activity.findViewById<View>(R.id.td_iv_endcard_close)!!.performClick()
        controller.pause().stop().destroy()
        assertEquals(listOf("showed", "rewarded", "dismissed"), recorder.calls)
        assertTrue("REWARD_SUCCESS" in events(StubBackend.REWARD_VIDEO))
    }
}
