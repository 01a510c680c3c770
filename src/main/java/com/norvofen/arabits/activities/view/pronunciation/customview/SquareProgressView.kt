/*
 * Builds a closed outline of the view's bounds, starting and ending at the top centre. It then
 * draws only the first progress percent of that outline's length, cut off with PathMeasure. The
 * outline is rebuilt on every draw, so size changes and setRoundedCorners apply on the next frame.
 */
package com.norvofen.arabits.activities.view.pronunciation.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The outline drawn around the mic button of SquareProgressBar: a square (optionally with
 * rounded corners) traced clockwise from the top centre for progress percent (0 to 100) of its
 * length.
 */
class SquareProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Values are clamped to 0..100, so 150 is stored as 100 and -5 as 0. Every set redraws the
     * view.
     */
    var progress: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 100f)
            invalidate()
        }

    private var roundedCorners = false
    private var cornerRadius = 0f

    private val strokeWidthPx = 4 * resources.displayMetrics.density
    private val outline = Path()
    private val segment = Path()
    private val bounds = RectF()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        color = Color.parseColor("#33E57E")
    }

    fun setRoundedCorners(useRoundedCorners: Boolean, radius: Float) {
        roundedCorners = useRoundedCorners
        cornerRadius = radius
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // At 0 nothing is drawn, not even a dot.
        if (progress <= 0f) return
        val inset = strokeWidthPx / 2
        // The bounds are inset by half the stroke so the whole line stays inside the view.
        bounds.set(inset, inset, width - inset, height - inset)
        // Without rounded corners the radius is 0. The quadTo calls then collapse to the corner
        // point and the corners come out square.
        val radius = if (roundedCorners) cornerRadius else 0f
        outline.reset()
        // Starts at the top centre and runs clockwise, so progress fills from there.
        outline.moveTo(bounds.centerX(), bounds.top)
        outline.lineTo(bounds.right - radius, bounds.top)
        // The corner point itself is the control point, so each quadTo draws a curve from one edge
        // to the next.
        outline.quadTo(bounds.right, bounds.top, bounds.right, bounds.top + radius)
        outline.lineTo(bounds.right, bounds.bottom - radius)
        outline.quadTo(bounds.right, bounds.bottom, bounds.right - radius, bounds.bottom)
        outline.lineTo(bounds.left + radius, bounds.bottom)
        outline.quadTo(bounds.left, bounds.bottom, bounds.left, bounds.bottom - radius)
        outline.lineTo(bounds.left, bounds.top + radius)
        outline.quadTo(bounds.left, bounds.top, bounds.left + radius, bounds.top)
        // close adds the last piece from the top-left corner back to the top centre. Without it,
        // full progress would leave that half of the top edge empty.
        outline.close()
        val measure = PathMeasure(outline, false)
        segment.reset()
        // The start is always the top centre. For a square of side s the outline is 4s long, so a
        // progress of 25 covers s: half of the top edge plus half of the right edge, ending at the
        // middle of the right side.
        measure.getSegment(0f, measure.length * progress / 100f, segment, true)
        canvas.drawPath(segment, paint)
    }
}
