/*
 * Draws a horizontal score bar whose filled length and color follow a 0–100 score, laid over a
 * full-length background bar. Setting score either redraws at once or, when animateChanges is on,
 * runs a one-second fill from 0 to the new score. When that fill reaches its target, a half-second
 * animation grows drawableScale from 0 to 1. Each animated field's setter calls invalidate, so
 * onDraw repaints from animatingScore and drawableScale on every frame.
 */
package com.norvofen.arabits.activities.view.pronunciation

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.res.ResourcesCompat
import com.norvofen.arabits.R

class WordScoreView : View {
    val EXCELLENT_SCORE_CUT_OFF = 67f
    val BAD_SCORE_CUT_OFF = 25f

    var score = 100f
        set(value) {
            // Values above 100 are dropped and the previous score is kept; no lower bound is
            // checked.
            if(value > 100f) return
            field = value
            if(animateChanges) animateScore()
            else{
                animatingScore = value
                invalidate()
            }
        }
    private var animatingScore = 0f
        set(value) {
            field = value
            // The color comes from score, the target, not from the in-between value, so the whole
            // fill animation shows the final band's color.
            scorePaint.color = ResourcesCompat.getColor(resources, getColor(), null)
            invalidate()
        }
    private var drawableScale: Float = 1f
        set(value) {
            field = value
            invalidate()
        }

    var status: String = ""


    // setup the paint for just the scoreBar
    private val scorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        strokeCap = Paint.Cap.ROUND
        color = ResourcesCompat.getColor(resources, R.color.colorPink, null)
    }
    // setup the paint for the background
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        strokeCap = Paint.Cap.ROUND
        color = ResourcesCompat.getColor(resources, R.color.mcqAnswerBorderBlue, null)
    }

    private val drawableRect = Rect()

    var animateChanges: Boolean = false

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attributeSet: AttributeSet) : this(context, attributeSet, 0)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        val typedArray = context.theme.obtainStyledAttributes(
            attributeSet,
            R.styleable.WordScoreView,
            0,
            0
        )
        try {
            // Index 0 is the first attribute of the WordScoreView styleable; if it is absent,
            // changes are not animated.
            animateChanges = typedArray.getBoolean(0, false)
        } finally {
            typedArray.recycle()
        }
    }

    private fun animateScore(){
        // Each call starts again from 0 rather than from the value currently shown.
        val animator = ValueAnimator.ofFloat(0f, score)
            .setDuration(1000)

        animator.addUpdateListener { animation ->
            animatingScore = animation.animatedValue as Float
            // The final frame reports exactly the end value, and that equality is what starts the
            // follow-up animation.
            if(animatingScore == score) animateDrawable()
        }
        animator.start()
    }

    private fun animateDrawable(){
        val animator = ValueAnimator.ofFloat(0f, 1f)
            .setDuration(500)

        animator.addUpdateListener { animation ->
            drawableScale = animation.animatedValue as Float
        }
        animator.interpolator = DecelerateInterpolator()
        animator.start()
    }

    // return the correct color for the current score
    private fun getColor(): Int{
        // Bands: below 25 is low, 25 up to just under 67 is average, and 67 or more is good; for
        // example, 67 gives good.
        if (score < BAD_SCORE_CUT_OFF){
            return R.color.pronounce_score_color_low
        }else if (score < EXCELLENT_SCORE_CUT_OFF){
            return R.color.pronounce_score_color_average
        }else{
            return R.color.pronounce_score_color_good
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // draw canvas
        val height = height.toFloat()
        val width = width.toFloat()
        val padding = height / 2
        val scoreBarWidth = width - padding
        // Example: height 40 and width 400 give padding 20 and a bar end of 380; score 50 maps to
        // (380−20)×0.5+20 = 200.
        val scoreEndX = (scoreBarWidth - padding) * animatingScore/100f + padding
        val strokeWidth = 3 * height / 5

        // A square of side drawableScale×height, centered on the fill's end point after the offset
        // below.
        drawableRect.set(
            (-1 * (drawableScale * height).toInt()) / 2,
            (-1 * (drawableScale * height).toInt()) / 2,
            ((drawableScale * height).toInt()) / 2,
            ((drawableScale * height).toInt()) / 2
        )
        drawableRect.offset(scoreEndX.toInt(), height.toInt() / 2)

        scorePaint.strokeWidth = strokeWidth
        backgroundPaint.strokeWidth = strokeWidth

        if (canvas != null) {
            // Both lines sit at y = height/2 with round caps, so the fill is drawn on top of the
            // background from the same start point.
            canvas.drawLine(padding, padding, scoreBarWidth, padding, backgroundPaint)
            canvas.drawLine(padding, padding, scoreEndX, padding, scorePaint)
        }
    }
}
