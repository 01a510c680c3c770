/*
 * Supplies custom snackbar content: a ConstraintLayout that inflates its own message layout and
 * answers the snackbar's content animation callbacks. On show it scales the message text up from
 * zero with an overshoot, and on hide it only notifies the listener given to setListener.
 */
package com.norvofen.arabits.base.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvofen.arabits.R
import com.google.android.material.snackbar.ContentViewCallback

class SnackbarView : ConstraintLayout, ContentViewCallback {

    private var textView: TextView? = null
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The inflate must come before findViewById, or textView stays null.
        inflate(context, R.layout.snackbar, this)
        textView = findViewById(R.id.snackbarViewMessage)
        clipToPadding = false
    }

    private var listener: AnimUpdate? = null
    /**
     * delay and duration are unused here, and the listener is called at once, or nothing happens
     * if none is set.
     */
    override fun animateContentOut(delay: Int, duration: Int) {

        listener?.onAnimFinish()
    }

    fun setListener(listener: AnimUpdate) {
        this.listener = listener
    }
    override fun animateContentIn(delay: Int, duration: Int) {
        val scaleX = ObjectAnimator.ofFloat(textView, View.SCALE_X, 0f, 1f)
        val scaleY = ObjectAnimator.ofFloat(textView, View.SCALE_Y, 0f, 1f)
        val anim = AnimatorSet()
        anim.interpolator = OvershootInterpolator()
        // This is fixed at 900 ms, whatever duration the snackbar passes in.
        anim.duration = 900L
        anim.playTogether(scaleX, scaleY)
        anim.start()


    }

}
