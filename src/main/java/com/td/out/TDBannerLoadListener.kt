/*
 * Binds BaseAdLoadListener's type parameters to TDBannerEventListener and TDBanner, adding no
 * members.
 */
package com.td.out

import com.td.core.base.load.BaseAdLoadListener

interface TDBannerLoadListener : BaseAdLoadListener<TDBannerEventListener, TDBanner>
