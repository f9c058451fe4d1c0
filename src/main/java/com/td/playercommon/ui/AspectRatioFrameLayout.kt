/*
 * Frame layout that reshapes its measured size to match the width-to-height ratio once a positive
 * ratio is set, shrinking one side and measuring again with exact specs.
 */
package com.td.playercommon.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.abs

class AspectRatioFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The width / height ratio of the media being played.
     */
    var videoAspectRatio = 0F
        set(videoAspectRatio) {
            field = videoAspectRatio
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Do not override size if videoAspectRatio is not set
        if (videoAspectRatio <= 0) {
            return
        }

        var width = measuredWidth
        var height = measuredHeight
        // This is the relative mismatch between the wanted and the measured ratio. For example, a
        // ratio of 1.778 in a 1000x1000 box gives 0.778, so the height becomes 1000/1.778 = 562.
        val aspectDeformation = videoAspectRatio / (width.toFloat() / height.toFloat()) - 1
        // A mismatch within 1% leaves the first measurement as it is.
        if (abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_PERCENT) {
            // We're within the allowed tolerance.
            return
        }

        if (aspectDeformation > 0) {
            height = (width / videoAspectRatio).toInt()
        } else {
            width = (height * videoAspectRatio).toInt()
        }
        // Measuring again with EXACTLY specs makes the children fit the shrunk size.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    companion object {
        private const val MAX_ASPECT_RATIO_DEFORMATION_PERCENT = 0.01f
    }
}
