/*
 * Checks small rules one at a time: how JsonResponseCallback routes answers, StrategyBean defaults
 * and unit conversion, ad bean parsing, expiry and validity, the load timeout floor, and
 * BannerCacheDao queries with quoted values. Only the ad bean test needs initSdk, because the
 * cache time is looked up in the loaded strategies; the others call the classes directly with no
 * network.
 */
package com.td.core

import com.td.SdkTestBase
import com.td.banner.BannerCacheDao
import com.td.common.nohttp.RequestMethod
import com.td.common.nohttp.rest.Response
import com.td.common.nohttp.rest.StringRequest
import com.td.core.cache.entity.StrategyBean
import com.td.core.cache.entity.TDBannerBean
import com.td.core.cache.entity.TDInterstitialBean
import com.td.core.cache.entity.TDRewardVideoBean
import com.td.core.cache.entity.TDSplashBean
import com.td.core.context.AppContext
import com.td.core.http.JsonResponseCallback
import com.td.core.setting.StrategyManager
import com.td.out.TDInterstitialConfig
import com.td.stub.backend.StubBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : SdkTestBase() {

    /**
     * Feeds a hand-built Response straight into onSucceed and reports which of the three callbacks
     * ran, or "" if none did.
     */
    private fun answer(url: String, code: Int, body: String): String {
        var result = ""
        object : JsonResponseCallback() {
            override fun onRequestSucceed(what: Int, data: String) {
                result = "data $data"
            }

            override fun onRequestFailed(what: Int, response: Response<String>?) {
                result = "failed"
            }

            override fun onCodeError(what: Int, response: Response<String>) {
                result = "code error"
            }
        }.onSucceed(0, Response(StringRequest(url, RequestMethod.POST), code, body))
        return result
    }

    @Test
    fun jsonResponseCallbackChecksStatusAndCode() {
        val url = backend.baseUrl + StubBackend.EVENT_PATH
        // Only HTTP 200 with code 0 reaches onRequestSucceed, and then with the inner data object;
        // status 500, a non-zero code or a non-JSON body all go to onCodeError.
        assertEquals("code error", answer(url, 500, """{"code":0}"""))
        assertEquals("code error", answer(url, 200, """{"code":3,"data":{}}"""))
        assertEquals("code error", answer(url, 200, "<html></html>"))
        assertEquals("""data {"a":1}""", answer(url, 200, """{"code":0,"data":{"a":1}}"""))
        // For the bid URL the whole body is passed on even with code 5, because bids answer raw ad
        // JSON; an empty 204 is still a code error.
        val bidUrl = backend.baseUrl + StubBackend.BID_PATH
        assertEquals("""data {"id":"x","code":5}""", answer(bidUrl, 200, """{"id":"x","code":5}"""))
        assertEquals("code error", answer(bidUrl, 204, ""))
    }

    @Test
    fun strategyBeanParsing() {
        // An empty object gives the defaults: unitId "init", a one-hour cache (3_600_000 ms), no
        // refresh and no server callback.
        val defaults = StrategyBean().apply { parseFromJson("{}") }
        assertEquals("init", defaults.unitId)
        assertEquals(3_600_000, defaults.adCacheTime)
        assertEquals(0, defaults.refreshPacing)
        assertFalse(defaults.refreshable() || defaults.isServerCallback)
        assertTrue(defaults.bidUrl.contains("/sdk/bid") && defaults.trackUrl.endsWith("/sdk/event/report"))

        val placement = StrategyBean().apply {
            // adCacheTime is in minutes: 2 becomes 2 × 60_000 = 120_000 ms; autoRefresh 1 makes
            // the strategy refreshable.
            parseFromJson("""{"placementId":"p","adCacheTime":2,"autoRefresh":1,"refreshPacing":30,"isServerCallback":true}""")
        }
        assertEquals("p", placement.unitId)
        assertEquals(120_000, placement.adCacheTime)
        assertTrue(placement.refreshable() && placement.isServerCallback && placement.refreshPacing == 30)
        // Text that is not JSON throws nothing and leaves the fields already parsed unchanged.
        placement.parseFromJson("not json")
        assertEquals("p", placement.unitId)
    }

    @Test
    fun adBeanParsingValidityAndCacheTime() {
        assertNull(initSdk())
        // Set so the expiry can be traced: cacheEndTime should be parse time plus 120_000.
        StrategyManager.getStrategy(StubBackend.NO_FILL)!!.adCacheTime = 120_000
        val json = JSONObject().put("id", "r1").put("bidid", "b1").put("price", "enc").put("fallback", "f")
            .put("imptrackers", JSONArray(listOf("i1", "i2"))).put("adm", "<p>").toString()
        val before = System.currentTimeMillis()
        val fromStrategy = TDBannerBean().apply { parseFromJson(StubBackend.NO_FILL, json) }
        val fallback = TDBannerBean().apply { parseFromJson("unknown", json) }
        val after = System.currentTimeMillis()
        assertTrue(fromStrategy.cacheEndTime in before + 120_000..after + 120_000)
        assertTrue(fallback.cacheEndTime in before + 3_600_000..after + 3_600_000)
        assertEquals(listOf("r1", "b1", "enc", "f", "<p>"),
            listOf(fromStrategy.id, fromStrategy.bidId, fromStrategy.bidPrice, fromStrategy.fallbackUrl, fromStrategy.adm))
        assertEquals(listOf("i1", "i2"), fromStrategy.impressionTrackers)
        // Absent clicktrackers stays null rather than an empty list.
        assertNull(fromStrategy.clickTrackers)

        assertTrue(fromStrategy.isValid)
        // An ad that expired one millisecond ago is already invalid.
        fromStrategy.cacheEndTime = System.currentTimeMillis() - 1
        assertFalse(fromStrategy.isValid)
        // Parses under unit "unit", which has no strategy, so only the content decides validity.
        fun <T : com.td.core.base.bean.AdBean> T.parsed(text: String) = apply { parseFromJson("unit", text) }
        // Each bean type requires different content: a splash accepts imageUrl alone, an
        // interstitial either adm or videoVast, while a banner with only an id or a rewarded video
        // with only adm is invalid.
        assertFalse(TDBannerBean().parsed("""{"id":"x"}""").isValid)
        assertTrue(TDSplashBean().parsed("""{"imageUrl":"u"}""").isValid)
        assertTrue(TDInterstitialBean().parsed("""{"adm":"<p>"}""").isValid)
        assertTrue(TDInterstitialBean().parsed("""{"videoVast":"<VAST/>"}""").isValid)
        assertFalse(TDRewardVideoBean().parsed("""{"adm":"<p>"}""").isValid)
    }

    @Test
    fun adLoadConfigTimeoutFloor() {
        // The default is 3 seconds, values below 3 are raised to 3, and larger ones are kept.
        assertEquals(3, TDInterstitialConfig().adTimeOut)
        assertEquals(3, TDInterstitialConfig().setAdTimeOut(1).adTimeOut)
        assertEquals(5, TDInterstitialConfig().setAdTimeOut(5).adTimeOut)
    }

    @Test
    fun daoWhereOrderLimitAndParameters() {
        AppContext.init(context)
        // Quotes in the unit, ids and adm check that values are bound as parameters, not pasted
        // into SQL.
        val unit = "unit 'quoted'"
        fun save(id: String, cacheEnd: Long, adm: String) = BannerCacheDao.saveAd(
            TDBannerBean(adm).apply { this.id = id; unitId = unit; cacheEndTime = cacheEnd }, id, unit)
        save("it's", 1000, "<p>")
        save("newer", 2000, "<p>")
        save("it's", 1000, "<b>\"x\"</b>")
        assertEquals("<b>\"x\"</b>", BannerCacheDao.getAdByIdAndUnit("it's", unit)!!.adm)
        // Returns the row with the larger cache time (2000), even though "it's" was written later.
        assertEquals("newer", BannerCacheDao.getAdByUnitId(unit)!!.id)
        // An injection-shaped unit matches no row.
        assertNull(BannerCacheDao.getAdByUnitId("' OR '1'='1"))
        assertNull(BannerCacheDao.getAdByIdAndUnit("it's", "other"))
        // No filter and order by cache_time ascending; the list is narrowed to this unit
        // afterwards, so only these rows count.
        val rows = BannerCacheDao.select(TDBannerBean::class.java, null, null, "cache_time", null).filter { it.unitId == unit }
        assertEquals(listOf("it's", "newer"), rows.map { it.id })
        assertEquals(1, BannerCacheDao.select(TDBannerBean::class.java, null, null, null, 1).size)
        // removeAd reports whether a row was deleted, so a second call on the same key returns
        // false.
        assertTrue(BannerCacheDao.removeAd("it's", unit))
        assertFalse(BannerCacheDao.removeAd("it's", unit))
        assertEquals("newer", BannerCacheDao.getAdByUnitId(unit)!!.id)
    }
}
