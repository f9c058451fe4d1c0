package com.td.common.utils

import kotlin.math.abs

object SizeSelector {

    data class Size(val width: Int, val height: Int)

    /**
     * Picks the size whose width-to-height ratio is closest to the screen's; on a tie the first
     * one listed wins.
     */
    fun pickBest(screenWidth: Int, screenHeight: Int, sizes: List<Size>): Size {
        val screenRatio = screenWidth.toFloat() / screenHeight
        return sizes.minBy { abs(it.width.toFloat() / it.height - screenRatio) }
    }
}
