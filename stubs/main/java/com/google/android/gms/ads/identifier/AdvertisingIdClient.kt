/*
 * Stand-in for Google Play services' AdvertisingIdClient
 * (com.google.android.gms.ads.identifier, play-services-ads-identifier), which no registry here
 * serves. It has only what DeviceUtil calls. The id is a random UUID made on first use and kept
 * for the app in SharedPreferences; clearing that file (or the app's data) resets it, and the
 * next call makes a new one.
 */
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    private const val PREFS = "advertising_id_client"
    private const val KEY_ID = "advertising_id"

    class Info(val id: String?)

    @JvmStatic
    @Synchronized
    fun getAdvertisingIdInfo(context: Context): Info {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getString(KEY_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).apply() }
        return Info(id)
    }
}
