/*
 * Draws a coloured bar just below the baseline under part of the text. A span that runs over
 * several lines is drawn piece by piece, one clipped range per line.
 */
package com.norvofen.arabits.activities.util

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.LineBackgroundSpan
import androidx.annotation.ColorInt

/**
 * Draws an underline in the given colour under the characters from start to end (exclusive).
 */
class ColorUnderlineSpan(
    @ColorInt private val color: Int,
    private val start: Int,
    private val end: Int
) : LineBackgroundSpan {

    override fun drawBackground(
        canvas: Canvas, paint: Paint,
        left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, lineStart: Int, lineEnd: Int, lineNumber: Int
    ) {
        // Clips the span to this line. For example, a span 5 to 20 on a line covering 12 to 30
        // gives from 12 and to 20. When the span misses the line, from is at least to and nothing
        // is drawn.
        val from = maxOf(start, lineStart)
        val to = minOf(end, lineEnd)
        if (from >= to) return
        // x is measured from the line's first character, so the bar's start is the width of the
        // text before from.
        val startX = left + paint.measureText(text, lineStart, from)
        val endX = startX + paint.measureText(text, from, to)
        // The thickness scales with the text size but has a floor of 2 px. A 36 px font gives 3
        // px, and an 18 px font would give 1.5 px, so it is raised to 2.
        val thickness = maxOf(2f, paint.textSize / 12)
        val oldColor = paint.color
        paint.color = color
        // The bar sits one thickness below the baseline and is one thickness tall. The paint's
        // colour is restored afterwards because the same paint draws the text.
        canvas.drawRect(startX, baseline + thickness, endX, baseline + 2 * thickness, paint)
        paint.color = oldColor
    }
}
