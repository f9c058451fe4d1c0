/*
 * Binds BaseAdLoadListener's type parameters to TDRewardVideoEventListener and TDRewardVideo,
 * adding nothing.
 */
package com.td.out

import com.td.core.base.load.BaseAdLoadListener

interface TDRewardVideoLoadListener : BaseAdLoadListener<TDRewardVideoEventListener, TDRewardVideo>
