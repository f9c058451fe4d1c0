/*
 * Builds the flat map of device, app and privacy fields that is merged into request bodies.
 * getCommonParams builds the map once for each config object and caches it together with that
 * config, handing out a fresh copy on every call. mergeParams lays caller values over that copy,
 * and getAppParams adds the application id in the same way. Device identifiers are filled only
 * when all three privacy flags are set.
 */
package com.td.core.http

import android.content.Context
import com.td.common.tools.NetworkTools
import com.td.common.utils.AppUtils
import com.td.common.utils.DeviceUtil
import com.td.core.TDConfig
import com.td.core.TDSDK
import com.td.core.constants.ParamKeys
import com.td.core.constants.TDConst
import com.td.core.context.AppContext

object CommonParams  {
    private var cachedParams: MutableMap<String, Any?>? = null
    /**
     * This value is compared by reference (===), so a new TDConfig instance with equal flags still
     * forces a rebuild.
     */
    private var cachedConfig: TDConfig? = null

    fun getCommonParams(): MutableMap<String, Any?> {
        val ctx: Context = AppContext.getContext()
        val cfg = TDSDK.getTDConfig()
        // This is true only when a config exists and CCPA, COPPA and GDPR are all true. For
        // example, GDPR=true with COPPA=false gives false, so IFA and DPID are sent as empty
        // strings.
        val hasFullConsent =
            cfg != null && cfg.CCPA && cfg.COPPA && cfg.GDPR

        var original: MutableMap<String, Any?>? = cachedParams
        if (original != null && cachedConfig === cfg) {
            // The cache keeps the values of the first call under this config; another config (or
            // none, before init) builds them anew with its privacy flags. Only IFA is refreshed on
            // later calls, and only with full consent, so IP, connection type and
            // screen size stay as first read.
            if (hasFullConsent) {
                original.put(ParamKeys.IFA, DeviceUtil.getAdvertisingId(ctx))
            }
            return HashMap(original)
        }

        original = HashMap()
        original.put(ParamKeys.APP_VERSION, AppUtils.getAppVersion(ctx))
        original.put(ParamKeys.SDK_VERSION, TDConst.Params.SDK_VERSION)
        original.put(ParamKeys.UA, DeviceUtil.getUserAgent(ctx))
        // Location, DNT, LMT, pixel ratio and several other fields are sent as fixed 0 or empty
        // values instead of being read from the device.
        original.put(ParamKeys.LAT, 0)
        original.put(ParamKeys.LON, 0)
        original.put(ParamKeys.COUNTRY, DeviceUtil.getCountryCode(ctx))
        original.put(ParamKeys.REGION, "")
        original.put(ParamKeys.DNT, 0)
        original.put(ParamKeys.LMT, 0)
        original.put(ParamKeys.IP, DeviceUtil.localIpv4)
        original.put(ParamKeys.IPV6, DeviceUtil.localIpv6)
        original.put(ParamKeys.DEVICE_TYPE, if (DeviceUtil.isTablet(ctx)) 1 else 4)
        original.put(ParamKeys.MAKE, DeviceUtil.manufacturer)
        original.put(ParamKeys.MODEL, DeviceUtil.model)
        original.put(ParamKeys.OS, "android")
        original.put(ParamKeys.OSV, DeviceUtil.releaseVersion)
        original.put(ParamKeys.HWV, "")
        original.put(ParamKeys.H, DeviceUtil.getScreenHeight(ctx))
        original.put(ParamKeys.W, DeviceUtil.getScreenWidth(ctx))
        original.put(ParamKeys.PPI, DeviceUtil.getDensityDpi(ctx))
        original.put(ParamKeys.PXRATIO, 0)
        original.put(ParamKeys.JS, 1)
        // GEOFETCH is put as the string "0", while most other flags here are numbers, so the JSON
        // carries it quoted.
        original.put(ParamKeys.GEOFETCH, "0")
        original.put(ParamKeys.FLASHVER, 0)
        original.put(ParamKeys.LANGUAGE, "")
        original.put(ParamKeys.CARRIER, "")
        original.put(ParamKeys.MCCMNC, "")
        original.put(ParamKeys.CONNECTION_TYPE, NetworkTools.getConnectionType(ctx))
        original.put(ParamKeys.IFA, if (hasFullConsent) DeviceUtil.getAdvertisingId(ctx) else "")
        original.put(ParamKeys.DID, "")
        original.put(ParamKeys.DPID, if (hasFullConsent) DeviceUtil.getAndroidId(ctx) else "")
        original.put(ParamKeys.MAC, "")
        // GDPR and COPPA are sent as 1 or 0 from the config flags. With no config, both are 0.
        original.put(ParamKeys.GDPR, if (cfg != null && cfg.GDPR) 1 else 0)
        original.put(ParamKeys.COPPA, if (cfg != null && cfg.COPPA) 1 else 0)
        // This is a four-character privacy string whose third character follows CCPA. CCPA=true
        // gives "1YYY"; false or no config gives "1YNY".
        original.put(
            ParamKeys.US_PRIVACY,
            "1Y" + (if (cfg != null && cfg.CCPA) 'Y' else 'N') + "Y"
        )

        cachedParams = original
        cachedConfig = cfg
        // 返回副本，避免调用方修改缓存
        return HashMap(original)
    }

    fun mergeParams(extra: Map<String, Any?>?): MutableMap<String, Any?> {
        // The merge starts from a copy, so adding extra keys never touches the cache. An extra key
        // equal to a common key replaces the common value; for example, extra {"ip": "x"} sends
        // "x".
        val merged: MutableMap<String, Any?> = getCommonParams()
        if (extra != null) {
            for (entry in extra.entries) {
                merged.put(entry.key, entry.value)
            }
        }
        return merged
    }

    fun getAppParams(applicationId: Int): MutableMap<String, Any?> {
        val params: MutableMap<String, Any?> = HashMap()
        params.put(ParamKeys.APPLICATION_ID, applicationId)
        return mergeParams(params)
    }
}
