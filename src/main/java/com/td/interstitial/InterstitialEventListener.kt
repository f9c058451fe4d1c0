/*
 * Merges ad event and video callback interfaces into one listener type.
 */
package com.td.interstitial

import com.td.out.TDInterstitialEventListener
import com.td.playercommon.ui.VideoCallbacks

interface InterstitialEventListener : TDInterstitialEventListener, VideoCallbacks
