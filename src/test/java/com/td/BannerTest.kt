package com.td

import android.view.ViewGroup
import com.td.banner.BannerRefreshLoader
import com.td.common.view.ClickableWebView
import com.td.out.TDBanner
import com.td.stub.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BannerTest : AdTestBase() {

    private val recorder = Recorder()

    private fun shownBanner(): TDBanner {
        assertNull(initSdk())
        val banner = banner().await().ad!!
        // The listener goes on before setContentView, so the show callback raised once the view is
        // attached is recorded.
        banner.setEventListener(recorder)
        hostActivity().setContentView(banner.adView)
        assertTrue(waitUntil { "showed" in recorder.calls })
        return banner
    }

    @Test
    fun shownBannerReportsImpressionClickAndClose() {
        val banner = shownBanner()
        val view = banner.adView as ViewGroup
        assertTrue(waitUntil { "EFFECTIVE_IMPRESSION" in events(StubBackend.BANNER) })

        (view.getChildAt(0) as ClickableWebView).performClick()
        assertEquals(backend.baseUrl + "/landing/banner", shadowOf(context).nextStartedActivity.dataString)
        assertTrue(waitUntil { requested("/track/click/banner_html") && "CLICK" in events(StubBackend.BANNER) })

        // Child 1 is the close control; closing is expected to report dismissed and to detach the
        // ad view from its parent.
        view.getChildAt(1).performClick()
        assertEquals(listOf("showed", "clicked", "dismissed"), recorder.calls)
        assertNull(view.parent)
    }

    @Test
    fun refreshableBannerReloadsAfterPacingUntilDestroyed() {
        val banner = shownBanner()
        // Cleared so that the bid count below covers only the refresh.
        backend.clearRequests()
        // 31 s on the looper clock is expected to set off exactly one refresh: one bid request and
        // a second show.
        advance(31_000)
        assertTrue(waitUntil { recorder.calls.count { it == "showed" } == 2 })
        assertEquals(1, backend.requests(StubBackend.BID_PATH).size)
        assertTrue("REFRESH_SUCCESS" in events(StubBackend.BANNER))

        // A refresh that times out does not keep the later ones from answering.
        backend.delayMillis = 4_000
        advance(31_000)
        assertTrue(waitUntil { "REFRESH_TIME_OUT" in events(StubBackend.BANNER) })
        backend.delayMillis = 0
        advance(31_000)
        assertTrue(waitUntil { recorder.calls.count { it == "showed" } >= 3 })

        // Counts live threads named after BannerRefreshLoader; destroy is expected to end one of
        // them.
        val refreshThreads = { Thread.getAllStackTraces().keys.count { it.name == BannerRefreshLoader::class.java.name } }
        val threadsBefore = refreshThreads()
        banner.destroy()
        assertNull(banner.adView!!.parent)
        assertTrue(waitUntil { refreshThreads() == threadsBefore - 1 })
        backend.clearRequests()
        advance(31_000)
        waitUntil(1_000) { false }
        assertTrue(backend.requests(StubBackend.BID_PATH).isEmpty())
    }
}
