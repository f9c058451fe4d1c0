/*
 * Holds one placement's configuration as columns of the td_strategy table and fills them from a
 * JSON string in parseFromJson. Field initialisers give the values used before any parse.
 * parseFromJson then overwrites every field, using built-in endpoint URLs when a URL key is
 * absent. unit_id is marked unique and is the key StrategyDao upserts on.
 */
package com.td.core.cache.entity

import com.td.common.iso.annotation.Column
import com.td.common.iso.annotation.TableName
import com.td.common.iso.annotation.Unique
import org.json.JSONObject

/**
 * 广告位配置
 */
@TableName(tableName = "td_strategy")
class StrategyBean {

    /**
     * 竞价地址
     */
    @Column(name = "bid_url")
    var bidUrl: String = ""

    /**
     * 追踪地址
     */
    @Column(name = "track_url")
    var trackUrl: String = ""

    /**
     * 奔溃日志上传地址
     */
    @Column(name = "crash_url")
    var crashUrl: String = ""

    /**
     * 反馈上传地址
     */
    @Column(name = "feedback_url")
    var feedbackUrl: String = ""

    /**
     * 激励视频回调地址
     */
    @Column(name = "callback_url")
    var callbackUrl: String = ""

    /**
     * 刷新间隔
     */
    @Column(name = "refresh_pacing")
    var refreshPacing: Int = 5

    /**
     * 广告位 ID (可用标志)
     */
    @Column(name = "unit_id")
    @Unique
    var unitId: String = ""

    /**
     * 广告缓存时间(毫秒)
     */
    @Column(name = "ad_cache_time")
    var adCacheTime: Long = 3600000

    /**
     * 激励视频奖励名称
     */
    @Column(name = "reward_name")
    var rewardName: String = ""

    /**
     * 激励视频奖励数量
     */
    @Column(name = "reward_number")
    var rewardNumber: String = ""

    /**
     * 是否需要后台回调
     */
    @Column(name = "server_callback")
    private var serverCallback: Int = 0
    /**
     * The flag is stored as an Int column: only 1 counts as true, and any other value is false.
     */
    val isServerCallback get() = serverCallback == 1

    /**
     * 是否需要自动刷新
     */
    @Column(name = "refresh_control")
    private var autoRefresh: Int = 0
    /**
     * Same Int encoding as serverCallback: refresh is enabled only when the stored value is 1.
     */
    fun refreshable(): Boolean = autoRefresh == 1

    /**
     * Only the JSONObject constructor can throw here, since the opt getters return defaults
     * instead of throwing. Malformed input is printed and leaves every field unchanged.
     */
    fun parseFromJson(jsonStr: String) {
        try {
            val jsonObj = JSONObject(jsonStr)
            bidUrl = jsonObj.optString(
                "bidUrl",
                "https://sdk-engine.adservice.example/sdk/bid?token=YOUR_BID_TOKEN"
            )
            crashUrl = jsonObj.optString(
                "crashReportUrl",
                "https://crash-server.adservice.example/sdk/crash/report"
            )
            feedbackUrl = jsonObj.optString(
                "feedBackReportUrl",
                "https://event-server.adservice.example/sdk/feedBack/report"
            )
            trackUrl = jsonObj.optString(
                "eventReportUrl",
                "https://event-server.adservice.example/sdk/event/report"
            )
            callbackUrl = jsonObj.optString(
                "rewardCallbackUrl",
                "https://crash-server.adservice.example/sdk/reward/callback"
            )
            // optInt without a default gives 0 for a missing key. So an absent autoRefresh
            // disables refresh, and an absent refreshPacing replaces the field default of 5 with
            // 0.
            autoRefresh = jsonObj.optInt("autoRefresh")
            refreshPacing = jsonObj.optInt("refreshPacing")
            // The JSON value is in minutes and is stored in ms: 60 (the default) gives 3,600,000.
            adCacheTime = jsonObj.optInt("adCacheTime", 60) * 60 * 1000L
            // optString without a default gives an empty string for a missing key. For unitId that
            // case is replaced below.
            unitId = jsonObj.optString("placementId")
            rewardName = jsonObj.optString("rewardName")
            rewardNumber = jsonObj.optString("rewardNumber")
            // A missing isServerCallback reads as false and is stored as 0.
            serverCallback = if (jsonObj.optBoolean("isServerCallback")) 1 else 0
            // A missing or empty placementId falls back to the literal id init, so the unique
            // unit_id column never holds an empty key.
            if (unitId.isEmpty()) {
                unitId = "init"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
