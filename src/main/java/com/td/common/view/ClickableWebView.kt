package com.td.common.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView

/**
 * WebView that reports a single tap on its content (or performClick) to the callback set by
 * setClickCallback.
 * Scrolls and flings are not taps and report nothing.
 */
@SuppressLint("SetJavaScriptEnabled")
class ClickableWebView(context: Context) : WebView(context) {

    private var clickCallback: (() -> Unit)? = null

    private val gestureDetector =
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                performClick()
                return true
            }
        })

    init {
        settings.javaScriptEnabled = true
    }

    fun setClickCallback(callback: () -> Unit) {
        clickCallback = callback
    }

    override fun performClick(): Boolean {
        clickCallback?.invoke()
        return super.performClick()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        return super.onTouchEvent(event)
    }
}
