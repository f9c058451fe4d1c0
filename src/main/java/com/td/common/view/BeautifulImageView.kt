package com.td.common.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * ImageView, usable from code or a layout, that loads its picture from a URL through Glide.
 */
class BeautifulImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    fun loadImage(url: String) {
        Glide.with(context).load(url).into(this)
    }
}
