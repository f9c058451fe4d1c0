/*
 * Holds fixed SDK settings: a debug switch, the SDK name, the version as a numeric code and as a
 * dotted name, server URLs for the init, bid, event, feedback, crash and reward callback calls,
 * and the shared-preferences file name with one cache key.
 */
package com.td.core.constants

object TDConst {
    // ===== Debug =====
    const val DEBUG = false

    // ===== 通用参数/配置键 =====
    object Params {
        const val SDK_NAME: String = "DemoAdSDK"
        /**
         * CommonParams sends this Int code, not the dotted name, under the sdkVersion key.
         */
        const val SDK_VERSION: Int = 2002
        const val SDK_VERSION_NAME: String = "2.0.0.2"
    }

    // ===== 常规 Endpoints =====
    object Endpoints {
        const val INIT: String = "https://config-server.example/sdk/config/init"
        const val BID: String = "https://sdk-engine.example/sdk/bid?token=YOUR_TOKEN"
        const val TRACK: String = "https://event-server.example/sdk/event/report"
        const val FEEDBACK: String = "https://event-server.example/sdk/feedBack/report"
        const val CRASH: String = "https://crash-server.example/sdk/crash/report"
        const val CALLBACK: String = "https://crash-server.example/sdk/reward/callback"

    }

    // ===== SP 存储键 =====
    object PrefKeys {
        const val NAME: String = "td_sp"
        const val STRATEGY_CACHE_END_TIME: String = "strategy_cache_end_time"

    }

}
