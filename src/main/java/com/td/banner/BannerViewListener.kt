package com.td.banner

import com.td.out.TDBannerEventListener

/**
 * The banner view's callbacks: the public banner events plus the view's own visibility and
 * window events.
 */
abstract class BannerViewListener : TDBannerEventListener {

    // Polling gave up without the banner ever becoming visible.
    abstract fun onAdNotFullyShow()

    // The banner became visible again after its first impression.
    abstract fun onAdNotFirstTimeShown()

    abstract fun onAdDetachedFromWindow()
}
