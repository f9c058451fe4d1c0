/*
 * Loads an HTML interstitial through the public API and checks what reaches the backend: lifecycle
 * events with placement, app id and request id, plus impression and click trackers. It also checks
 * that the bid price is decrypted. Every check polls the backend's request log, because reporting
 * is asynchronous.
 */
package com.td.core

import com.td.SdkTestBase
import com.td.core.base.ad.BaseAd
import com.td.core.track.EventTracker
import com.td.interstitial.InterstitialBeanDao
import com.td.interstitial.TDInterstitialImpl
import com.td.out.TDInterstitial
import com.td.out.TDInterstitialConfig
import com.td.out.TDInterstitialLoadListener
import com.td.stub.backend.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class TrackingTest : SdkTestBase() {

    private fun events() = backend.requests(StubBackend.EVENT_PATH).map { JSONObject(it.body) }

    /**
     * Waits until onAdLoaded; onError fails the test at once.
     */
    private fun loadInterstitial(): TDInterstitial {
        var loaded: TDInterstitial? = null
        TDInterstitial.load(StubBackend.INTERSTITIAL_HTML, TDInterstitialConfig(), object : TDInterstitialLoadListener {
            override fun onAdLoaded(ad: TDInterstitial) {
                loaded = ad
            }

            override fun onError(error: TDError) {
                fail(error.msg)
            }
        })
        assertTrue(waitUntil { loaded != null })
        return loaded!!
    }

    @Test
    fun eventsAndTrackersReachTheBackend() {
        assertNull(initSdk())
        // Drops any cached interstitial so the load has to ask the backend; the second init after
        // clearRequests puts the init events into the fresh log.
        InterstitialBeanDao.getAdByUnitId(StubBackend.INTERSTITIAL_HTML)?.let { InterstitialBeanDao.removeAd(it.id, it.unitId) }
        backend.clearRequests()
        assertNull(initSdk())
        val ad = loadInterstitial() as BaseAd<*, *, *>
        val expected = listOf("INITIALIZATION", "INITIALIZATION_SUCCESS", "LOAD", "REQUEST", "RESPONSE", "LOAD_SUCCESS")
        // Checks presence only, not order or count.
        assertTrue(waitUntil { events().map { it.optString("eventType") }.containsAll(expected) })
        val response = events().first { it.getString("eventType") == "RESPONSE" }
        assertEquals(StubBackend.INTERSTITIAL_HTML, response.getString("placementId"))
        assertEquals(7, response.getInt("applicationId"))
        // The backend copies the bid request's id into the ad, so the event's requestId must equal
        // the bean id.
        assertEquals(ad.getBean().id, response.getString("requestId"))

        ad.trackClick(context)
        ad.trackClick(context)
        // An added empty URL must not keep the real impression tracker from being sent.
        EventTracker.reportUrls(ad.getBean().impressionTrackers!! + "")
        val impression = "/track/imp/" + StubBackend.INTERSTITIAL_HTML
        val click = "/track/click/" + StubBackend.INTERSTITIAL_HTML
        assertTrue(waitUntil { backend.requests(impression).isNotEmpty() && backend.requests(click).isNotEmpty() })
        assertEquals(1, backend.requests(click).size)
    }

    @Test
    fun bidPriceIsDecrypted() {
        assertNull(initSdk())
        val ad = loadInterstitial()
        // The backend sends 3.75 RSA-encrypted; plain "3.75" cannot be decrypted and reads as 0.0.
        assertEquals(3.75, ad.getBidPrice(), 0.0)
        (ad as TDInterstitialImpl).getBean().bidPrice = "3.75"
        assertEquals(0.0, ad.getBidPrice(), 0.0)
    }
}
