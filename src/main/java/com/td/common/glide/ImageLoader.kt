package com.td.common.glide

import android.content.Context
import com.bumptech.glide.Glide

/**
 * Sets Glide up when the SDK starts, so the first ad image does not pay for it.
 */
object ImageLoader {

    fun init(context: Context) {
        Glide.get(context)
    }
}
