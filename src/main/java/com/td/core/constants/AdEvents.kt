/*
 * Defines the ad lifecycle event keys as compile-time string constants, in four groups: core
 * request, load, impression, refresh and initialization events; rewarded video playback events;
 * reward outcome events; and show outcome events. Each value is spelled the same as its constant
 * name, so a key seen in a log or payload maps straight back to the constant.
 */
package com.td.core.constants

/**
 * 广告核心事件Key
 */
object AdEvents {
    // ----------- 广告核心事件Key -----------
    const val REQUEST: String = "REQUEST"
    /**
     * The keys are plain Strings rather than an enum, so any string is accepted where an event key
     * is expected, and a misspelled key is not caught at compile time.
     */
    const val RESPONSE: String = "RESPONSE"
    const val AD_LOAD_CACHE: String = "AD_LOAD_CACHE"
    const val LOAD: String = "LOAD"
    const val LOAD_SUCCESS: String = "LOAD_SUCCESS"
    const val LOAD_FAIL: String = "LOAD_FAIL"
    const val LOAD_TIME_OUT: String = "LOAD_TIME_OUT"
    const val IMPRESSION: String = "IMPRESSION"
    const val EFFECTIVE_IMPRESSION: String = "EFFECTIVE_IMPRESSION"
    const val CLICK: String = "CLICK"
    const val CLOSE: String = "CLOSE"
    const val REFRESH: String = "REFRESH"
    const val REFRESH_SUCCESS: String = "REFRESH_SUCCESS"
    const val REFRESH_FAIL: String = "REFRESH_FAIL"
    const val REFRESH_TIME_OUT: String = "REFRESH_TIME_OUT"
    const val INITIALIZATION: String = "INITIALIZATION"
    const val INITIALIZATION_SUCCESS: String = "INITIALIZATION_SUCCESS"
    const val INITIALIZATION_FAIL: String = "INITIALIZATION_FAIL"

    // ----------- RewardVideo视频事件 -----------
    const val VIDEO_END: String = "VIDEO_END"
    const val VIDEO_ERROR: String = "VIDEO_ERROR"
    const val VIDEO_CLOSE: String = "VIDEO_CLOSE"
    const val VIDEO_VOLUME_ON: String = "VIDEO_VOLUME_ON"
    const val VIDEO_VOLUME_OFF: String = "VIDEO_VOLUME_OFF"

    // ----------- 激励相关事件 -----------
    const val REWARD: String = "REWARD"
    const val REWARD_SUCCESS: String = "REWARD_SUCCESS"
    const val REWARD_FAIL: String = "REWARD_FAIL"

    // ----------- 广告展示相关事件 -----------
    const val AD_SHOW: String = "AD_SHOW"
    const val AD_SHOW_SUCCESS: String = "AD_SHOW_SUCCESS"
    const val AD_SHOW_FAIL: String = "AD_SHOW_FAIL"

}
