/*
 * A Picasso transformation that repaints the bitmap at its own size through a shader, leaving the
 * margin and the cut corners transparent.
 */
package com.norvofen.arabits.base.utils.image

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Draws the image with corners rounded by radius px, inset by margin px on every side.
 */
class RoundedCornersTransform(private val radius: Int, private val margin: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, source.config ?: Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        // For a 100×80 image with margin 4, the rectangle runs from 4,4 to 96,76.
        val rect = RectF(margin.toFloat(), margin.toFloat(), (source.width - margin).toFloat(), (source.height - margin).toFloat())
        Canvas(result).drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        // Recycled because a new bitmap is returned in its place.
        source.recycle()
        return result
    }

    /**
     * Both values are in the key, so Picasso caches each rounding separately.
     */
    override fun key() = "rounded(radius=$radius, margin=$margin)"
}
