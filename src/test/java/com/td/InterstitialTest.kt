package com.td

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.td.common.view.ClickableWebView
import com.td.interstitial.TDInterstitialImageActivity
import com.td.interstitial.TDInterstitialVideoActivity
import com.td.pack.R
import com.td.playercommon.video.VideoCache
import com.td.stub.backend.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class InterstitialTest : AdTestBase() {

    private val recorder = Recorder()

    @Before
    fun init() {
        assertNull(initSdk())
    }

    @Test
    fun videoInterstitialPlaysToEndCardAndSendsFeedback() {
        addVideoDecoder()
        val ad = interstitial(StubBackend.INTERSTITIAL_VIDEO).await().ad!!
        ad.setEventListener(recorder)
        assertTrue(ad.isReady())
        // Loading is expected to have put the video file in the cache by the time the ad reports
        // ready.
        assertTrue(VideoCache.isCached(context, Uri.parse(backend.baseUrl + "/media/video.mp4")))

        ad.show()
        // show only starts an intent; startNext builds and sets up that activity, because
        // Robolectric does not launch it by itself.
        val controller = startNext()
        val activity = controller.get() as TDInterstitialVideoActivity
        assertEquals(listOf("showed"), recorder.calls)
        activity.findViewById<View>(R.id.td_btn_video_feedback)!!.performClick()
        // Picking the dialog's item at index 2 is expected to send a feedback request whose
        // misleading field is 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertTrue(waitUntil { requested(StubBackend.FEEDBACK_PATH) })
        assertEquals(1, JSONObject(backend.requests(StubBackend.FEEDBACK_PATH)[0].body).getInt("misleading"))

        val close = activity.findViewById<View>(R.id.td_btn_video_close)!!
        assertFalse(close.isShown)
        // A late tick that rounds past the 3 s delay still shows the close button.
        activity.updateSkipCountdown(4)
        assertTrue(close.isShown)
        // Played to its end, the video releases its player.
        assertTrue(runClock(6_000) { "VIDEO_END" in events(StubBackend.INTERSTITIAL_VIDEO) })
        assertTrue(waitUntil { Thread.getAllStackTraces().keys.none { it.name == "ExoPlayer:Playback" } })
        close.performClick()
        // Closing the finished video brings up the end card, and the first child of its container
        // is the clickable view.
        val endCard = activity.findViewById<ViewGroup>(R.id.td_endcard_container)!!.getChildAt(0)
        endCard.performClick()
        assertEquals(backend.baseUrl + "/landing/interstitial_video-endcard", shadowOf(context).nextStartedActivity.dataString)
        val vast = "/track/vast/interstitial_video/"
        // All five VAST tracking paths for this ad must have been requested; the wait covers their
        // network delay.
        assertTrue(waitUntil { listOf("impression", "start", "closeLinear", "companionView", "companionClick").all { requested(vast + it) } })

        activity.findViewById<View>(R.id.td_iv_endcard_close)!!.performClick()
        assertTrue(activity.isFinishing)
        // Taking the controller through pause, stop and destroy runs the activity's teardown,
        // after which dismissed is expected to be the last callback.
        controller.pause().stop().destroy()
        assertEquals(listOf("showed", "clicked", "dismissed"), recorder.calls)
        // A shown ad is no longer ready, and this is what makes a second show fail.
        assertFalse(ad.isReady())
    }

    @Test
    fun htmlInterstitialShowsAdmUntilClosedThenCannotShowAgain() {
        val ad = interstitial(StubBackend.INTERSTITIAL_HTML).await().ad!!
        ad.setEventListener(recorder)
        assertTrue(ad.isReady())

        ad.show()
        val controller = startNext()
        val activity = controller.get() as TDInterstitialImageActivity
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val web = root.getChildAt(0) as ClickableWebView
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains(backend.baseUrl + "/media/image.png"))
        web.performClick()
        assertEquals(backend.baseUrl + "/landing/interstitial", shadowOf(context).nextStartedActivity.dataString)
        // Child 1 of the root is the close control; clicking it finishes the activity.
        root.getChildAt(1).performClick()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(listOf("showed", "clicked", "dismissed"), recorder.calls)
        assertTrue(waitUntil { requested("/track/click/interstitial_html") })

        assertFalse(ad.isReady())
        // A show after close reports showFailed and starts no activity, so nextStartedActivity
        // stays null.
        ad.show()
        assertEquals("showFailed", recorder.calls.last())
        assertNull(shadowOf(context).nextStartedActivity)
    }
}
