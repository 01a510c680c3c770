/*
 * Draws a filled pie wedge that grows clockwise from the top to a full circle over a set duration.
 * start builds a linear ValueAnimator from 0 to 1. Each update turns progress into a sweep angle
 * and invalidates the view. onDraw paints the wedge into an offscreen bitmap made in
 * onSizeChanged, then copies it to the screen canvas. setDuration must come before start, because
 * the animator reads duration when it is built.
 */
package com.norvofen.arabits.activities.view.custom

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import java.util.concurrent.TimeUnit

class CircularTimer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Starts at 10 degrees, so a small wedge shows before start is called.
     */
    private var mCircleSweepAngle = 10f
    private lateinit var mTimerAnimator: ValueAnimator

    /**
     * onDraw depends on these three fields having been set by onSizeChanged and updateBounds.
     */
    private lateinit var mBitmap: Bitmap
    private lateinit var mCanvas: Canvas
    private lateinit var mCircleOuterBounds: RectF
    private var mCirclePaint = getCircularPaintWithColor(Color.BLUE)
    private var duration = 0L
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w != oldw || h != oldh) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            mBitmap.eraseColor(0)
            mCanvas = Canvas(mBitmap)
        }
        super.onSizeChanged(w, h, oldw, oldh)
        updateBounds()
    }

    private fun updateBounds() {
        mCircleOuterBounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Wipes the offscreen bitmap first, so each frame shows only the current wedge.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        if(mCircleSweepAngle > 0f) {
            // Starts at 270 degrees, which is the top, and sweeps clockwise. useCenter = true
            // closes the arc to the center, which gives a filled wedge instead of a ring.
            mCanvas.drawArc(
                mCircleOuterBounds,
                270f,
                mCircleSweepAngle,
                true,
                mCirclePaint
            )
        }
        canvas.drawBitmap(mBitmap, 0f, 0f, null)
    }

    fun setDuration(minutes: Int): CircularTimer {
        duration = TimeUnit.MINUTES.toMillis(minutes.toLong())
        return this
    }

    fun start() {
        mTimerAnimator = ValueAnimator.ofFloat(
            0f, 1.0f
        )
        mTimerAnimator.setDuration(duration)
        mTimerAnimator.interpolator = LinearInterpolator()
        mTimerAnimator.addUpdateListener { animation: ValueAnimator ->
            val progress = animation.animatedValue as Float
            drawProgress(progress)
        }
        mTimerAnimator.start()
    }

    private fun drawProgress(progress: Float) {
        // Example: progress 0.25 gives 90 degrees, a quarter wedge from the top round to the right
        // side.
        mCircleSweepAngle = 360f * progress // Use full angle
        invalidate()
    }

    /**
     * The new paint is used on the next draw, which the animator's next invalidate triggers.
     */
    fun updateProgressColor(color: Int) {
        mCirclePaint = getCircularPaintWithColor(color)
    }

    private fun getCircularPaintWithColor(paintColor: Int): Paint {
        return Paint().apply {
            isAntiAlias = true
            color = paintColor
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passes the width spec for both dimensions, so the height is measured under the width's
        // constraints.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
