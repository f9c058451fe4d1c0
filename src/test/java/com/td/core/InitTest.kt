/*
 * Checks SDK initialization against the local backend from SdkTestBase. A first init fetches the
 * config once, saves the strategies in tdsdk.db and writes an expiry into td_sp. A later init
 * after newProcess reads them back with no network call. The error cases cover an empty app id, an
 * unknown path, a refused connection and an answer slower than the init timeout. Answer objects
 * collect each callback, and the tests poll them with waitUntil, because most results arrive
 * asynchronously.
 */
package com.td.core

import android.content.Context
import android.os.Looper
import com.td.SdkTestBase
import com.td.core.cache.dao.StrategyDao
import com.td.core.constants.AdState
import com.td.core.context.AppContext
import com.td.core.setting.StrategyManager
import com.td.stub.backend.StubBackend
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InitTest : SdkTestBase() {

    /**
     * Records which init callback fired; answered turns true on either success or failure, so
     * waits end in both cases.
     */
    private class Answer : TDSDK.InitCallback {
        var success = false
        var error: TDError? = null
        val answered get() = success || error != null

        override fun onSDKInitSuccess() {
            success = true
        }

        override fun onSDKInitFail(error: TDError) {
            this.error = error
        }
    }

    /**
     * Returns the Answer right away, before any callback, so callers must wait on answered; the
     * default config uses app id 7.
     */
    private fun startInit(builder: TDConfig.Builder = TDConfig.Builder().setAppId(7)) =
        Answer().also { TDSDK.init(context, builder.build(), it) }

    /**
     * The file whose strategy_cache_end_time decides whether init may skip the config request.
     */
    private fun prefs() = AppContext.getContext().getSharedPreferences("td_sp", Context.MODE_PRIVATE)

    /** What a new process keeps: the database and td_sp, not the SDK's memory. */
    private fun newProcess() {
        // Status goes back to PENDING so init runs again, and the private strategyMap is cleared
        // by reflection so strategies can only come from the database.
        AppContext.init(context)
        TDSDK.status = AdState.PENDING
        (StrategyManager::class.java.getDeclaredField("strategyMap").apply { isAccessible = true }
            .get(StrategyManager) as HashMap<*, *>).clear()
    }

    private fun newInstall() {
        newProcess()
        // commit writes synchronously, so the expiry is gone before the next init and a config
        // request becomes necessary.
        prefs().edit().clear().commit()
    }

    @Test
    fun initStoresStrategiesAndLaterInitUsesThem() {
        newInstall()
        // Lower bound for the expiry check; with before = 1_000_000 the end time must be at least
        // 2_800_000.
        val before = System.currentTimeMillis()
        val first = startInit()
        // Issued while the first init is still pending; both callbacks must succeed, yet only one
        // config request may reach the backend.
        val queued = startInit()
        assertTrue(waitUntil { first.answered && queued.answered })
        assertTrue(first.success && queued.success && TDSDK.isInitialized())
        assertEquals(1, backend.requests(StubBackend.CONFIG_PATH).size)
        assertTrue(AppContext.getContext().getDatabasePath("tdsdk.db").exists())
        val stored = StrategyDao.getAllStrategy().associateBy { it.unitId }
        assertEquals(
            setOf("init", StubBackend.BANNER, StubBackend.SPLASH, StubBackend.INTERSTITIAL_HTML,
                StubBackend.INTERSTITIAL_VIDEO, StubBackend.REWARD_VIDEO, StubBackend.NO_FILL),
            stored.keys
        )
        assertEquals(backend.baseUrl + "/sdk/bid", stored.getValue("init").bidUrl)
        val end = prefs().getLong("strategy_cache_end_time", 0)
        assertTrue(end >= before + 30 * 60_000 && end <= System.currentTimeMillis() + 30 * 60_000)

        // td_sp and the database survive, so the unexpired cache time lets init succeed without
        // asking the backend.
        newProcess()
        backend.clearRequests()
        // initSdk yields null on success and the TDError otherwise, as both tests use it.
        assertNull(initSdk())
        assertTrue(backend.requests(StubBackend.CONFIG_PATH).isEmpty())
        val banner = StrategyManager.getStrategy(StubBackend.BANNER)!!
        // These values can only come from the stored rows, since the in-memory map was cleared.
        assertTrue(banner.refreshable() && banner.refreshPacing == 30)
        val reward = StrategyManager.getStrategy(StubBackend.REWARD_VIDEO)!!
        assertTrue(reward.isServerCallback && reward.rewardName == "coin")
        assertEquals(backend.baseUrl + "/sdk/event/report", StrategyManager.getInitStrategy()!!.trackUrl)
    }

    @Test
    fun initErrors() {
        // The missing app id fails synchronously: error is already set when startInit returns,
        // with no wait.
        assertEquals(TDError.APP_ID_IS_EMPTY, startInit(TDConfig.Builder()).error)

        newInstall()
        // The backend answers 404 for this path, which the SDK reports as NETWORK_ERROR.
        System.setProperty("td.config.url", backend.baseUrl + "/no/such/path")
        assertEquals(TDError.NETWORK_ERROR, initSdk())

        newInstall()
        // Binds a free loopback port and closes it at once, so nothing listens there and the
        // connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("td.config.url", "http://127.0.0.1:$closedPort/sdk/config/init")
        // The queued second call must get the same failure as the first.
        val first = startInit()
        val queued = startInit()
        assertTrue(waitUntil { first.answered && queued.answered })
        assertEquals(TDError.NETWORK_ERROR, first.error)
        assertEquals(TDError.NETWORK_ERROR, queued.error)

        newInstall()
        System.setProperty("td.config.url", backend.configUrl)
        backend.delayMillis = 2000
        try {
            val slow = startInit()
            // Robolectric main-looper time: nothing arrives by 7.9 s, and the failure comes by 8
            // s, so init gives up on its own timer and stays uninitialized.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900))
            assertFalse(slow.answered)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertEquals(TDError.NETWORK_ERROR, slow.error)
            assertFalse(TDSDK.isInitialized())
        } finally {
            // Restored in finally so a failing assert cannot slow every later request.
            backend.delayMillis = 0
        }
    }
}
