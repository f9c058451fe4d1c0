/*
 * Holds one ad's fields, mapped to database columns by annotations, and fills them from a JSON ad
 * response in parseFromJson. The tracker lists are stored as raw JSON array text and parsed again
 * on every read. Validity combines an expiry time, set when the JSON is parsed, with a check that
 * subclasses can supply. Subclasses read their own fields in parseExtras, which runs after the
 * common fields are set.
 */
package com.td.core.base.bean

import com.td.common.iso.annotation.Column
import com.td.common.iso.annotation.PrimaryKey
import com.td.core.setting.StrategyManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 广告对象基类
 *
 * @property id               广告id
 * @property unitId           单元id
 * @property cacheEndTime     缓存的有效时间 取值为当前System.currentTimeMills() + 缓存时间
 */
abstract class AdBean {
    /**
     * Primary key column of the stored ad, read from the response field "id"; optString leaves it
     * an empty string when the field is absent.
     */
    @PrimaryKey
    @Column(name = "id")
    var id = ""

    @Column(name = "unit_id")
    var unitId = ""

    /**
     * Absolute epoch time in milliseconds after which isValid is false; it stays 0 until parsed,
     * so an unparsed bean is never valid.
     */
    @Column(name = "cache_time")
    var cacheEndTime: Long = 0

    @Column(name = "bid_id")
    var bidId = ""

    /**
     * Raw JSON array text; it stays an empty string when the response had no "imptrackers" array.
     */
    @Column(name = "impression_trackers")
    private var impressionTrackersJson = ""// 展示监测

    @Column(name = "click_trackers")
    private var clickTrackersJson = ""// 点击监测

    @Column(name = "fallback_url")
    var fallbackUrl = ""// 兜底链接

    @Column(name = "click_url")
    var clickUrl = ""

    @Column(name = "bid_price")
    var bidPrice = ""

    @Column(name = "rs")
    var rs = ""


    /**
     * Parsed on each read; null when the stored text is empty or not a JSON array, because
     * JSONArray("") throws.
     */
    val clickTrackers: List<String>?
        get() = parseJsonArray(clickTrackersJson)


    val impressionTrackers: List<String>?
        get() = parseJsonArray(impressionTrackersJson)

    /**
     * True only while the current time is before cacheEndTime and the subclass check also passes.
     */
    val isValid: Boolean
        get() = (System.currentTimeMillis() < cacheEndTime
                && isExtraValid)

    /**
     * Subclasses override this to add their own condition to isValid.
     */
    protected open val isExtraValid: Boolean
        get() = true

    private fun parseJsonArray(jsonString: String): List<String>? {
        try {
            val jsonArray = JSONArray(jsonString)
            val result: MutableList<String> = ArrayList()
            val count = jsonArray.length()
            for (i in 0 until count) {
                // optString turns non-string elements into text, so an element 5 becomes "5".
                val str = jsonArray.optString(i)
                result.add(str)
            }
            return result
        } catch (e: Exception) {
        }
        // Any parse error yields null, not an empty list.
        return null
    }


    fun parseFromJson(unitId: String, jsonStr: String) {
        try {
            val jsonObject = JSONObject(jsonStr)
            this.unitId = unitId
            id = jsonObject.optString("id")
            bidId = jsonObject.optString("bidid")
            val time = System.currentTimeMillis()

            val strategy = StrategyManager.getStrategy(unitId)
            // The expiry is the unit strategy's cache time, or one hour (3600000 ms) when there is
            // no strategy; parsing at time 1000 with no strategy gives cacheEndTime 3601000.
            val expires = strategy?.adCacheTime ?: 3600000
            cacheEndTime = time + expires
            impressionTrackersJson = jsonObject.optJSONArray("imptrackers")?.toString()?: ""
            clickTrackersJson = jsonObject.optJSONArray("clicktrackers")?.toString()?: ""
            fallbackUrl = jsonObject.optString("fallback")
            clickUrl = jsonObject.optString("clickUrl")
            bidPrice = jsonObject.optString("price")
            rs = jsonObject.optString("rs")
            // Runs last, so subclasses can rely on the common fields; an exception it throws is
            // caught below.
            parseExtras(jsonObject)
        } catch (e: Exception) {
            // The error is only printed; fields assigned before the failure keep their new values
            // and the rest keep their old ones.
            e.printStackTrace()
        }
    }

    protected abstract fun parseExtras(jsonObject: JSONObject)
}
