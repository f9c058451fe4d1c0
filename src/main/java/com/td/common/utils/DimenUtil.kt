package com.td.common.utils

import android.content.Context

object DimenUtil {

    /**
     * Converts dp to whole pixels, rounded to the nearest.
     */
    fun dp2px(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
