package com.td.common.glide.transformation

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Blurs the video's first frame for the backdrop behind the player. The frame is halved three
 * times with filtering (each step averages 2x2 pixels), and the view scales the small result back
 * up.
 */
@Suppress("UNUSED_PARAMETER")
class BlurTransformation(context: Context) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        var result = toTransform
        repeat(HALVINGS) {
            val scaled = Bitmap.createScaledBitmap(
                result, maxOf(1, result.width / 2), maxOf(1, result.height / 2), true
            )
            if (result !== toTransform && result !== scaled) result.recycle()
            result = scaled
        }
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray())
    }

    override fun equals(other: Any?): Boolean = other is BlurTransformation

    override fun hashCode(): Int = ID.hashCode()

    private companion object {
        const val ID = "com.td.common.glide.transformation.a_2.1"
        const val HALVINGS = 3
    }
}
