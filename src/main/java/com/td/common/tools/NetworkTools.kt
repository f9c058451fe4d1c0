/*
 * Maps the active network reported by ConnectivityManager to an OpenRTB connection type code,
 * splitting mobile networks by radio generation from the subtype.
 */
package com.td.common.tools

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

object NetworkTools {

    /**
     * The OpenRTB connection type: 0 unknown, 1 ethernet, 2 wifi, 3 cellular of unknown
     * generation, 4 2G, 5 3G, 6 4G, 7 5G. No connection reads 0.
     */
    fun getConnectionType(context: Context): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        // No active network, or one that is not connected, reads 0 before its type is looked at.
        if (info == null || !info.isConnected) return 0
        // Any transport other than ethernet, Wi-Fi or mobile, such as Bluetooth or VPN, reads 0.
        return when (info.type) {
            ConnectivityManager.TYPE_ETHERNET -> 1
            ConnectivityManager.TYPE_WIFI -> 2
            // For mobile, the subtype picks the generation; an unlisted subtype such as
            // NETWORK_TYPE_UNKNOWN falls to 3.
            ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> 4

                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 5

                // IWLAN, cellular service carried over Wi-Fi, is grouped with LTE as 4G.
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> 6
                TelephonyManager.NETWORK_TYPE_NR -> 7
                else -> 3
            }
            else -> 0
        }
    }
}
