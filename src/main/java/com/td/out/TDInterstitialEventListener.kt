/*
 * Adds a show-failure callback to the base ad events for interstitials.
 */
package com.td.out

import com.td.core.TDError
import com.td.core.base.ad.BaseAdEventListener

interface TDInterstitialEventListener : BaseAdEventListener {
    fun onAdShowedFail(error: TDError)
}
