/*
 * Reward video load settings whose init sets the ad timeout to 8.
 */
package com.td.out

import com.td.core.base.load.AdLoadConfig

class TDRewardVideoConfig(val userId: String = "") : AdLoadConfig() {
    init {
        setAdTimeOut(8)
    }
}
