package com.td.splash

import com.td.out.TDSplashEventListener

interface SplashAdCallback : TDSplashEventListener {
    /**
     * The splash was shown but not fully (too little of it visible, or not at the window's start).
     */
    fun onAdNotFullyShow()
}
