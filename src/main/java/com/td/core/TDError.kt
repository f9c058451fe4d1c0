/*
 * Pairs each SDK failure with a numeric code and a message, handed to InitCallback.onSDKInitFail;
 * in the code here, TDSDK.init reports APP_ID_IS_EMPTY and SdkSettingListener reports
 * NETWORK_ERROR.
 */
package com.td.core

/**
 * 错误统一管理枚举类
 */
enum class TDError(val code: Int, val msg: String) {
    APP_ID_IS_EMPTY(1001, "AppId is empty."),
    PLACEMENT_ID_IS_EMPTY(1003, "PlacementId is empty."),
    SDK_HAS_NOT_BEEN_INITIALIZED(1004, "SDK has not been initialized, please try later."),
    NETWORK_ERROR(1005, "Network error, please try later."),
    AD_IS_LOADING(1006, "Ad is loading, please try later."),
    AD_REQUEST_TIMEOUT(1007, "Ad request has time out, please try later."),
    AD_NO_CONTENT(1008, "Ad request has no content, please try later."),
    AD_IS_INVALID(1009, "Ad is invalid, please reload."),
}
