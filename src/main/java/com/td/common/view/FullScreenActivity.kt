package com.td.common.view

import android.app.Activity
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

/**
 * Activity without a title bar that covers the status bar; the base of the ad activities.
 */
open class FullScreenActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
    }
}
