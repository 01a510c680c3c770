/*
 * Used as a Picasso transformation: turns any bitmap into a circle the size of its shorter side,
 * first cropping a centred square and then painting that crop through a shader.
 */
package com.norvofen.arabits.base.utils.image

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the image to a circle, as wide as its shorter side, around its centre.
 */
class CircularTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // For a 120×80 bitmap the side is 80 and the crop starts at x 20, y 0, so the circle has
        // centre 40,40 and radius 40.
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        if (square != source) source.recycle()
        val result = Bitmap.createBitmap(size, size, square.config ?: Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        square.recycle()
        return result
    }

    override fun key() = "circle"
}
