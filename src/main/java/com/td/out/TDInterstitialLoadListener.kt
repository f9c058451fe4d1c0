/*
 * Binds BaseAdLoadListener's type parameters to TDInterstitialEventListener and TDInterstitial,
 * adding nothing.
 */
package com.td.out

import com.td.core.base.load.BaseAdLoadListener

interface TDInterstitialLoadListener : BaseAdLoadListener<TDInterstitialEventListener, TDInterstitial>
