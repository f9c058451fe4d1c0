package com.td.crash

/**
 * Enum used to define which fields to send in the crash report.
 */
enum class ReportField constructor(val keyName: String) {

    /**
     * Report id.
     */
    REPORT_ID("reportId"),

    /**
     * 应用程序包的 "versionCode" 属性。
     */
    APP_VERSION_CODE("appVersionCode"),

    /**
     * 应用程序包的 "versionName"
     */
    APP_VERSION_NAME("appVersionName"),

    /**
     * 应用包名称
     */
    PACKAGE_NAME("packageName"),

    /**
     * 应用名称
     */
    APP_NAME("appName"),

    /**
     * 设备型号
     */
    PHONE_MODEL("phoneModel"),

    /**
     * Android版本号
     */
    ANDROID_VERSION("buildLevel"),

    /**
     * 屏幕方向
     */
    DIRECTION("direction"),

    /**
     * Build 版本 id
     */
    BUILD("buildVersion"),

    /**
     * 设备品牌
     */
    BRAND("brand"),

    /**
     * 产品名称
     */
    PRODUCT("product"),

    /**
     * 网络状态
     */
    NETWORK("network"),

    /**
     * User agent
     */
    USER_AGENT("userAgent"),

    /**
     * keyName need not match the constant's name. For example, ANDROID_VERSION maps to
     * "buildLevel".
     */
    FAID("faid"),

    /**
     * 总内存大小
     */
    TOTAL_MEM_SIZE("totalMemSize"),

    /**
     * 可用内存大小
     */
    AVAILABLE_MEM_SIZE("availableMemSize"),

    /**
     * 通过 TDCrash.setCustomData() 自定义数据
     */
    CUSTOM_DATA("customData"),

    /**
     * 错误堆栈
     */
    STACK_TRACE("stackTrace"),

    /**
     *
     * 用于将错误聚合到同一类别的唯一 id。
     */
    STACK_TRACE_HASH("stackTraceHash"),

    /**
     * Stored under the key "display".
     */
    DISPLAY("display"),

    /**
     * 应用启动时间
     */
    USER_APP_START_DATE("userAppStartDate"),

    /**
     * 崩溃时间
     */
    USER_CRASH_DATE("userCrashDate"),

    /**
     * 系统内存信息
     */
    DUMPSYS_MEM_INFO("dumpsysMemInfo"),

    /**
     *  java线程信息
     */
    THREAD_DETAILS("threadDetails"),
}
