/*
 * Binds BaseAdLoadListener's type parameters to TDSplashEventListener and TDSplash, adding
 * nothing.
 */
package com.td.out

import com.td.core.base.load.BaseAdLoadListener

interface TDSplashLoadListener : BaseAdLoadListener<TDSplashEventListener, TDSplash>
