/*
 * Collects the string keys used in request and response maps: device and app fields sent with
 * calls, privacy flags, the code/message/data envelope of server replies, tracking event fields,
 * URLs read from the init reply, bid reply fields and the reward callback user id. The values are
 * the wire names, so changing a value changes what the server receives or what is read from its
 * reply, while renaming a constant changes nothing on the wire. Casing is mixed: some keys are all
 * lowercase (devicetype, connectiontype, clicktrackers) and others are camelCase, so each value
 * must match the server's field exactly.
 */
package com.td.core.constants

/**
 * 统一参数名常量类，按业务分类
 */
object ParamKeys {
    // ===========================
    // 首次启动 CommonInfo相关参数
    // ===========================
    /** Identifier for Advertising (IFA)，匿名设备ID */
    const val IFA: String = "ifa"

    /** 应用版本号 */
    const val APP_VERSION: String = "appVersion"

    /** SDK版本号 */
    const val SDK_VERSION: String = "sdkVersion"

    /** 设备User-Agent */
    const val UA: String = "ua"

    /** 用户纬度 */
    const val LAT: String = "lat"

    /** 用户经度 */
    const val LON: String = "lon"
    /**
     * CommonParams fills COUNTRY from the device country code on its first build.
     */
    const val COUNTRY: String = "country"
    /**
     * CommonParams always sends REGION as an empty string.
     */
    const val REGION: String = "region"

    /** Do Not Track */
    const val DNT: String = "dnt"

    /** Limit Ad Tracking */
    const val LMT: String = "lmt"

    /** IP */
    const val IP: String = "ip"

    /** IPV6 */
    const val IPV6: String = "ipv6"

    /** 设备类型 */
    const val DEVICE_TYPE: String = "devicetype" //设备类型，1=平板,4=手机

    /** 手机生产商 */
    const val MAKE: String = "make"

    /** 手机型号 */
    const val MODEL: String = "model"

    /** 操作系统 */
    const val OS: String = "os"

    /** 操作系统版本 */
    const val OSV: String = "osv"

    /** 硬件 */
    const val HWV: String = "hwv"

    /** 屏幕高 */
    const val H: String = "h"

    /** 屏幕宽 */
    const val W: String = "w"

    /** 屏幕像素密度 */
    const val PPI: String = "ppi"

    /** 屏幕物理像素比 */
    const val PXRATIO: String = "pxratio"

    /** 是否允许js */
    const val JS: String = "js"

    /** 是否允许定位 */
    const val GEOFETCH: String = "geofetch"

    /** Flash 版本号 */
    const val FLASHVER: String = "flashver"

    /** 语言 */
    const val LANGUAGE: String = "language"

    /** 营运商名称 */
    const val CARRIER: String = "carrier"

    /** 移动网络运营商码和国家码 */
    const val MCCMNC: String = "mccmnc"

    /** 连接类型code */
    const val CONNECTION_TYPE: String = "connectiontype"

    /** Android ID */
    const val DID: String = "did"

    /** hash后的AndroidID */
    const val DPID: String = "dpid"

    /** MAC */
    const val MAC: String = "mac"

    // ===========================
    // 用户隐私参数
    // ===========================
    /** GDPR隐私声明 */
    const val GDPR: String = "gdpr"

    /** 可寻问儿童隐私声明 */
    const val COPPA: String = "coopa"

    /** 现在仅在 CCPA (加利福尼亚消费者隐私法令）中 */
    const val US_PRIVACY: String = "us_privacy"

    // ===========================
    // 通用返回结构
    // ===========================
    /** 业务状态码 */
    const val CODE: String = "code"

    /** 返回消息 */
    const val MESSAGE: String = "message"

    /** 返回数据体 */
    const val DATA: String = "data"

    // ===========================
    // 埋点事件相关参数
    // ===========================
    const val EVENT_TYPE: String = "eventType"
    /**
     * The event fields share one flat map with the common device fields when merged through
     * CommonParams.mergeParams. An event key equal to a common key replaces the common value
     * there.
     */
    const val APPLICATION_ID: String = "applicationId"
    const val TIMESTAMP: String = "timestamp"
    const val PLACEMENT_ID: String = "placementId"
    const val REQUEST_ID: String = "requestId"
    const val PRICE: String = "price"
    const val RS: String = "rs"
    const val NOT_PLAYING: String = "notPlaying"
    const val SOUND_PROBLEMS: String = "soundProblems" // 声音有问题
    const val MISLEADING: String = "misleading" // 广告误导性
    const val FRAUD: String = "fraud" // 欺诈

    // ===========================
    // init 接口返回参数
    // ===========================
    const val BID_URL: String = "bidUrl"
    /**
     * Keys of URL fields in the init reply. TDConst.Endpoints also holds fixed URLs for the same
     * bid, crash, feedback, event and reward callback services.
     */
    const val CRASH_REPORT_URL: String = "crashReportUrl"
    /**
     * JSON keys are matched case-sensitively, so the capital B in this wire name must be kept.
     */
    const val FEEDBACK_REPORT_URL: String = "feedBackReportUrl"
    const val EVENT_REPORT_URL: String = "eventReportUrl"
    const val REWARD_CALLBACK_URL: String = "rewardCallbackUrl"

    // ===========================
    // BID 接口参数
    // ===========================
    /** 刷新开关 */
    const val AUTO_REFRESH: String = "autoRefresh"

    /** 刷新间隔 */
    const val REFRESH_PACING: String = "refreshPacing"

    /** 缓存时间 */
    const val AD_CACHE_TIME: String = "adCacheTime"

    /** 【Bid】点击跳转地址 */
    const val CLICK_URL: String = "clickUrl"

    /** 【Bid】后备方式 */
    const val FALLBACK: String = "fallback"

    /** 【Bid】点击追踪URL数组 */
    const val CLICK_TRACKERS: String = "clicktrackers"

    /** 【Bid】展示追踪URL数组 */
    const val IMP_TRACKERS: String = "imptrackers"

    /** 【Bid】广告ID */
    const val BID_ID: String = "bidid"

    /** 【Bid】广告物料ID */
    const val ID: String = "id"

    /** 【Bid】HTML广告或VAST XML广告 */
    const val ADM: String = "adm"

    /** 【Bid】视频广告VAST XML */
    const val VIDEO_VAST: String = "videoVast"

    /** 【Bid】激励广告名称 */
    const val REWARD_NAME: String = "rewardName"

    /** 【Bid】激励广告数量 */
    const val REWARD_NUMBER: String = "rewardNumber"

    /** 【Bid】激励广告是否有服务器回调 */
    const val IS_SERVER_CALLBACK: String = "isServerCallback"

    /** 【Bid】广告物料宽度 */
    const val IMAGE_WIDTH: String = "imageWidth"

    /** 【Bid】广告物料最小宽度 */
    const val IMAGE_WIDTH_MIN: String = "imageWidthMin"

    /** 【Bid】广告物料高度 */
    const val IMAGE_HIGH: String = "imageHigh"

    /** 【Bid】广告物料最小高度 */
    const val IMAGE_HIGH_MIN: String = "imageHighMin"

    // ===========================
    // 激励回调参数
    // ===========================
    const val USER_ID: String = "userId"
}
