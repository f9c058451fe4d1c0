package com.td

import android.view.View
import android.widget.ImageView
import android.widget.FrameLayout
import com.td.core.base.ad.BaseAd
import com.td.out.TDSplash
import com.td.pack.R
import com.td.splash.SplashBeanDao
import com.td.stub.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashTest : AdTestBase() {

    private val recorder = Recorder()

    @Before
    fun init() {
        assertNull(initSdk())
    }

    private fun loadSplash(): TDSplash = splash().await().ad!!.also { it.setEventListener(recorder) }

    /**
     * Reads the bean's id through BaseAd, so the tests can tell whether two loads returned the
     * same cached ad.
     */
    private val TDSplash.id get() = (this as BaseAd<*, *, *>).getBean().id

    @Test
    fun shownSplashReportsShowClickAndDismissesAfterCountdown() {
        val splash = loadSplash()
        hostActivity().setContentView(splash.adView)
        assertTrue(waitUntil { "showed" in recorder.calls })
        val image = splash.adView!!.findViewById<ImageView>(R.id.td_iv_splash_main)!!
        assertTrue(waitUntil { image.drawable != null })
        assertTrue(waitUntil { requested("/track/imp/splash_image") && "EFFECTIVE_IMPRESSION" in events(StubBackend.SPLASH) })

        image.performClick()
        assertEquals(backend.baseUrl + "/landing/splash", shadowOf(context).nextStartedActivity.dataString)
        assertTrue(waitUntil { requested("/track/click/splash_image") })

        // Not dismissed after 4 s but dismissed after 5.5 s, so the countdown ends somewhere
        // between those two times.
        advance(4_000)
        assertEquals(listOf("showed", "clicked"), recorder.calls)
        advance(1_500)
        assertEquals(listOf("showed", "clicked", "dismissed"), recorder.calls)
    }

    @Test
    fun splashNotFullyShownReportsOnlyImpressionAndSkips() {
        val splash = loadSplash()
        val root = FrameLayout(context)
        root.addView(View(context), FrameLayout.LayoutParams(-1, -1))
        // The 300 px top margin keeps the splash from starting at the window's top, so it counts
        // as not fully shown.
        root.addView(splash.adView, FrameLayout.LayoutParams(-1, -1).apply { topMargin = 300 })
        hostActivity().setContentView(root)
        assertTrue(waitUntil { "IMPRESSION" in events(StubBackend.SPLASH) })
        assertFalse("EFFECTIVE_IMPRESSION" in events(StubBackend.SPLASH))

        splash.adView!!.findViewById<View>(R.id.td_btn_splash_skip)!!.performClick()
        // Only dismissed is recorded: an ad that is not fully shown raises no showed callback.
        assertEquals(listOf("dismissed"), recorder.calls)
    }

    @Test
    fun unshownAdIsServedFromCacheUntilItExpiresOrIsShown() {
        val first = loadSplash()
        backend.clearRequests()
        val cached = loadSplash()
        assertEquals(first.id, cached.id)
        assertTrue(backend.requests(StubBackend.BID_PATH).isEmpty())
        assertTrue("AD_LOAD_CACHE" in events(StubBackend.SPLASH))

        SplashBeanDao.getAdByUnitId(StubBackend.SPLASH)!!.let {
            // Setting cacheEndTime 1 ms in the past and saving the bean back expires the entry, so
            // the next load has to bid.
            SplashBeanDao.saveAd(it.apply { cacheEndTime = System.currentTimeMillis() - 1 }, it.id, it.unitId)
        }
        val fresh = loadSplash()
        assertEquals(1, backend.requests(StubBackend.BID_PATH).size)
        assertNotEquals(first.id, fresh.id)
        // The expired entry is deleted rather than kept next to the fresh one.
        assertNull(SplashBeanDao.getAdByIdAndUnit(first.id, StubBackend.SPLASH))

        hostActivity().setContentView(fresh.adView)
        assertTrue(waitUntil { "showed" in recorder.calls })
        // Showing the ad removes it from the cache, so the next load sends a second bid.
        assertNull(SplashBeanDao.getAdByUnitId(StubBackend.SPLASH))
        loadSplash()
        assertEquals(2, backend.requests(StubBackend.BID_PATH).size)
    }
}
