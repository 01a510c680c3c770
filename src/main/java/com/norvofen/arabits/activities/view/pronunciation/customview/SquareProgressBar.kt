/*
 * Wraps a SquareProgressView and an ImageButton, both taken from an inflated layout, behind a
 * small progress API. Progress values go straight to the inner bar. Each setProgress call also
 * sets the button's alpha from the opacity and fading flags. All three constructors perform the
 * same inflate, lookup and bring-to-front steps.
 */
package com.norvofen.arabits.activities.view.pronunciation.customview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvofen.arabits.R

class SquareProgressBar : ConstraintLayout {
    private var isFadingOnProgress = false
    private var opacity = false
    private val bar: SquareProgressView
    private var imageView : ImageButton? = null

    constructor(context: Context) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Attaching to this makes the layout's views children of this ConstraintLayout, so the
        // lookups below must come after the inflate.
        inflater.inflate(R.layout.progressbarview, this, true)

        bar = findViewById(R.id.squareProgressBar1) as SquareProgressView
        imageView = findViewById(R.id.pronounceMicBtnIV) as ImageButton
        isFocusable = true
        isClickable = true
        // Moves the button above the bar in drawing order so the bar does not cover it.
        imageView!!.bringToFront()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.progressbarview, this, true)

        bar = findViewById(R.id.squareProgressBar1) as SquareProgressView
        imageView = findViewById(R.id.pronounceMicBtnIV) as ImageButton
        isFocusable = true
        isClickable = true
        imageView!!.bringToFront()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.progressbarview, this, true)

        bar = findViewById(R.id.squareProgressBar1) as SquareProgressView
        imageView = findViewById(R.id.pronounceMicBtnIV) as ImageButton
        isFocusable = true
        isClickable = true
        imageView!!.bringToFront()
    }

    fun getProgress(): Float {
        return bar.progress
    }

    fun setProgress(progress: Float) {
        bar.progress = progress

        // opacity starts false and nothing in this class changes it, so setProgress takes the
        // branch that passes 100.
        if(opacity)
        {
            if(isFadingOnProgress)
            {
                // With fading on, higher progress gives a lower value; for example, progress 30
                // passes 70.
                setOpacity(100-progress)
            }
            else
                setOpacity(progress)
        }
        else
        {
            setOpacity(100.toFloat())
        }
    }

    /**
     * Sets the alpha level to opacity while denoting where
     * <br></br>
     * 0 is transparent and 100 is opaque
     * <br></br>
     *
     * @param alpha
     */
    private fun setOpacity(alpha: Float) {
        // Scales the 0–100 input by 2.55; for example, 40 becomes 102.
        val conversion = alpha * 2.55
        imageView!!.setAlpha(conversion.toFloat())
    }

    /**
     * Set progress of bar
     *
     * @param progress        bar fill percentage from 0 to 100
     */
    fun setProgresss(progress: Float) {
        // The alpha set here is replaced at once by the one setProgress chooses.
        setOpacity(0.toFloat())
        setProgress(progress)
    }

    fun setRoundedCorners(useRoundedCorners: Boolean, radius: Float) {
        // Passes the corner settings through to the inner bar.
        bar.setRoundedCorners(useRoundedCorners, radius)
    }
}
