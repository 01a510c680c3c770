/*
 * Extension and factory helpers that switch ImageView navigation buttons between an enabled,
 * clickable state and a dimmed or image-swapped disabled state, build views used as draggable
 * options, and create a spinning animation. Each enable helper sets focusability, clickability and
 * the click listener together, so a disabled button is left with no listener. The text-view
 * factories inflate a layout with no parent and return the TextView found by its id.
 */
package com.norvofen.arabits.activities.view

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.popUp

/**
 * Returns the ImageView itself through apply, so calls can be chained; the other two enable
 * helpers return Unit. The callback is read only when a click happens, so a null callback leaves a
 * listener that does nothing.
 */
fun ImageView.enableNavigationButtonWithAlpha(enable: Boolean = true, callback: (() -> Unit)? = null) = apply {
    if (enable) {
        alpha = 1.0F
        isFocusable = true
        isClickable = true
        setOnClickListener { callback?.invoke() }

    } else {
        alpha = 0.4F
        isFocusable = false
        isClickable = false
        setOnClickListener(null)
    }
}

fun ImageView.enableForwardButton(enable: Boolean = true, withAnimation: Boolean = false, onForwardClick: (() -> Unit)? = null) {
    if (enable) {
        setImageResource(R.drawable.ic_next_blue_circle)
        // popUp runs only when enabling with withAnimation set, after the enabled image is already
        // in place.
        if (withAnimation) popUp()
        isFocusable = true
        isClickable = true
        setOnClickListener { onForwardClick?.invoke() }

    } else {
        setImageResource(R.drawable.ic_next_blue_circle_disabled)
        isFocusable = false
        isClickable = false
        setOnClickListener(null)
    }
}

/**
 * Unlike enableForwardButton, this changes both the image and the alpha (0.5 when disabled), while
 * enabling uses the same image as the forward button.
 */
fun ImageView.enablePurpleNavigationButtonWithAlpha(enable: Boolean = true, onForwardClick: (() -> Unit)? = null) {
    if (enable) {
        setImageResource(R.drawable.ic_next_blue_circle)
        alpha = 1.0F
        isFocusable = true
        isClickable = true
        setOnClickListener { onForwardClick?.invoke() }

    } else {
        setImageResource(R.drawable.ic_next_white_circle_disabled_with_purple_arrow)
        alpha = 0.5F
        isFocusable = false
        isClickable = false
        setOnClickListener(null)
    }
}

/**
 * MATCH_PARENT on both axes with CENTER_CROP makes the image fill the view and crop its overflow
 * instead of leaving empty bands.
 */
fun getDraggableImageView(context: Context) : ImageView {
    val frameLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    return ImageView(context).apply {
        layoutParams = frameLayoutParams
        adjustViewBounds = true
        scaleType  = ImageView.ScaleType.CENTER_CROP
    }
}

/**
 * Inflated with a null root, so the XML root's layout params are not applied; the background is
 * then overwritten with the placeholder drawable.
 */
fun getDraggableTextView(context: Context) = LayoutInflater.from(context)
        .inflate(R.layout.fragment_dnd_4x4_text_view, null).findViewById<TextView>(R.id.dnd4x4AnswerDialogDraggableOptionAnswerTV)
        .apply {
            background = context.getDrawable(R.drawable.activity_dnd_placeholder_text)
        }

/**
 * Looks up the same view id as getDraggableTextView, so this layout must contain that id for the
 * background assignment to have a view to act on.
 */
fun getDraggableAnswerTextView(context: Context) = LayoutInflater.from(context)
        .inflate(R.layout.fragment_dnd_ansawer_4x4_text_view, null).findViewById<TextView>(R.id.dnd4x4AnswerDialogDraggableOptionAnswerTV)
        .apply {
            background = context.getDrawable(R.drawable.activity_dnd_placeholder_text)
        }

/**
 * Pivots at the view's centre (0.5 relative to itself) and turns a full 360 degrees every 1000 ms,
 * repeating until cancelled.
 */
fun getInfiniteSpinAnimation() = RotateAnimation(
    0f, 360f,
    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
    RotateAnimation.RELATIVE_TO_SELF, 0.5f
).apply {
    repeatCount = Animation.INFINITE
    duration = 1000
}
