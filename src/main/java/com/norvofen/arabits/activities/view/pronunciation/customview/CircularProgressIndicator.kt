/*
 * Draws a ring whose coloured arc covers the share of currentProgress out of maxProgress, over a
 * faint grey ring. Either setter recomputes the target fraction and either jumps to it or animates
 * there over one second. onDraw only reads sweepFraction, so whatever sets that field drives what
 * is drawn.
 */
package com.norvofen.arabits.activities.view.pronunciation.customview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

/**
 * A ring filled clockwise from the top in proportion to current / max progress, over a faint
 * full ring.
 */
class CircularProgressIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var maxProgress = 100
    private var currentProgress = 0
    /**
     * Affects only later updates. An arc already in motion keeps animating.
     */
    private var animationEnabled = false
    /**
     * The fraction of the ring drawn, from 0 to 1. This is the value onDraw uses.
     */
    private var sweepFraction = 0f
    private var animator: ValueAnimator? = null

    /**
     * Eight dp turned into pixels, so the ring looks the same thickness on any screen density.
     */
    private val strokeWidthPx = 8 * resources.displayMetrics.density
    private val oval = RectF()

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        // An alpha of 60 out of 255 makes the grey track faint.
        color = Color.argb(60, 128, 128, 128)
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#33E57E")
    }

    fun setMaxProgress(max: Int) {
        maxProgress = max
        updateSweep()
    }

    fun setCurrentProgress(progress: Int) {
        currentProgress = progress
        updateSweep()
    }

    fun setProgressColor(@ColorInt color: Int) {
        progressPaint.color = color
        invalidate()
    }

    fun setAnimationEnabled(enabled: Boolean) {
        animationEnabled = enabled
    }

    private fun updateSweep() {
        // The fraction is clamped to 0..1. With max 100, a progress of 25 gives 0.25 and 150 gives
        // 1. A max of 0 or less gives 0 instead of dividing by zero.
        val target = if (maxProgress > 0) (currentProgress.toFloat() / maxProgress).coerceIn(0f, 1f) else 0f
        // Any running animation is stopped first, so two animators never write sweepFraction at
        // once.
        animator?.cancel()
        if (animationEnabled) {
            // Starts from the fraction currently shown, so a change mid-animation continues from
            // where the arc is.
            animator = ValueAnimator.ofFloat(sweepFraction, target).apply {
                duration = 1000
                addUpdateListener {
                    sweepFraction = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            sweepFraction = target
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is centred on the arc's path. Insetting by half its width keeps the outer
        // edge inside the view.
        val inset = strokeWidthPx / 2
        // The ring fits the shorter side and is centred along the longer one.
        val size = minOf(width, height).toFloat()
        val left = (width - size) / 2 + inset
        val top = (height - size) / 2 + inset
        oval.set(left, top, left + size - 2 * inset, top + size - 2 * inset)
        canvas.drawArc(oval, 0f, 360f, false, backgroundPaint)
        // Android measures 0 degrees at three o'clock. Starting at -90 puts the start at the top,
        // and a positive sweep runs clockwise. A fraction of 0.25 sweeps 90 degrees.
        canvas.drawArc(oval, -90f, 360f * sweepFraction, false, progressPaint)
    }
}
