package com.td.common.ext

import android.graphics.Rect
import android.view.View

/**
 * True when the view is attached, shown (itself and its ancestors visible) and some part of it
 * lies on screen.
 */
fun View.isVisibleOnScreen(): Boolean {
    return isAttachedToWindow && isShown && getGlobalVisibleRect(Rect())
}

/**
 * True when at least [ratio] of the view's area is on screen, e.g. 0.6f for 60 %.
 */
fun isViewAreaVisible(view: View, ratio: Float): Boolean {
    val visible = Rect()
    if (!view.isVisibleOnScreen() || !view.getGlobalVisibleRect(visible)) return false
    val total = view.width.toLong() * view.height
    return total > 0 && visible.width().toLong() * visible.height() >= total * ratio
}

/**
 * True when the view's top-left corner is at the start of the region its window shows content in
 * (the window's content frame, else its root view), so nothing above or before it pushes it away.
 */
fun isAtBegin(view: View): Boolean {
    val region = view.rootView.findViewById<View>(android.R.id.content) ?: view.rootView
    val regionLocation = IntArray(2)
    region.getLocationOnScreen(regionLocation)
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    return location[0] <= regionLocation[0] && location[1] <= regionLocation[1]
}
