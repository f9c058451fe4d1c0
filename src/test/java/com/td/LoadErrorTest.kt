/*
 * Walks one test through load failures in a fixed order: no init, empty placement, a second load
 * of a placement that is still loading, no fill, a slow answer and a bid URL where nothing
 * listens. The order matters, because the first check needs the SDK to be uninitialized.
 */
package com.td

import com.td.core.TDError
import com.td.core.setting.StrategyManager
import com.td.stub.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket

class LoadErrorTest : AdTestBase() {

    @Test
    fun loadsFailWithTheirErrors() {
        assertEquals(TDError.SDK_HAS_NOT_BEEN_INITIALIZED, banner().error)
        assertNull(initSdk())
        assertEquals(TDError.PLACEMENT_ID_IS_EMPTY, splash("").error)

        val first = interstitial(StubBackend.NO_FILL)
        // The second load fails at once while the first is still pending, and only the first one
        // sends a bid request.
        assertEquals(TDError.AD_IS_LOADING, interstitial(StubBackend.NO_FILL).error)
        assertEquals(TDError.AD_NO_CONTENT, first.await().error)
        assertEquals(1, backend.requests(StubBackend.BID_PATH).size)

        assertEquals(TDError.AD_NO_CONTENT, banner(StubBackend.SPLASH).await().error)
        assertTrue("LOAD_FAIL" in events(StubBackend.SPLASH))

        backend.delayMillis = 5_000
        val started = System.currentTimeMillis()
        val late = splash().await()
        backend.delayMillis = 0
        assertEquals(TDError.AD_REQUEST_TIMEOUT, late.error)
        assertTrue(System.currentTimeMillis() - started >= 3_000)
        assertTrue(waitUntil(3_000) { "LOAD_TIME_OUT" in events(StubBackend.SPLASH) })

        val strategy = StrategyManager.getInitStrategy()!!
        val bidUrl = strategy.bidUrl
        // ServerSocket(0) takes a free port and closes it, so the connection is refused and the
        // load fails with NETWORK_ERROR; finally puts the bid URL back.
        strategy.bidUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/sdk/bid"
        try {
            assertEquals(TDError.NETWORK_ERROR, reward().await().error)
        } finally {
            strategy.bidUrl = bidUrl
        }
    }
}
