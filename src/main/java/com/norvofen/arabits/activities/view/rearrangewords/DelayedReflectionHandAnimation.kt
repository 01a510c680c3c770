/*
 * Plays a looping hint in which a hand view rises and fades in, presses, drags one tile up and
 * back down, then releases. Single ObjectAnimators from the four helpers are grouped into small
 * AnimatorSets that run their parts together, and these are chained in one sequential set.
 * Listeners on the inner sets swap which tile is shown mid-sequence, while the outer set's
 * listeners reset visibility and restart it. The returned set is the caller's handle for
 * cancelling the loop.
 */
package com.norvofen.arabits.activities.view.rearrangewords

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import com.norvofen.arabits.base.utils.invisible
import com.norvofen.arabits.base.utils.show

/**
 * One pass lasts 500 + 1200 + 500 + 500 + 1200 = 3900 ms after a 1500 ms start delay, so about
 * 5400 ms. The delay stays set on the AnimatorSet, so it applies again on every restart.
 */
fun animateRearrangeTilesIconClick(hand: View, tileOne: TextView, tileTwo: TextView, onFinished: () -> Unit = {}): AnimatorSet {
    val currentAnimation = AnimatorSet()
    // The hand starts 100 px below its laid-out position and rises to it while fading in.
    val handEnterAnimation = ObjectAnimator
        .ofFloat(hand, View.TRANSLATION_Y, 100f, 0f)
        .setDuration(500L)
    val handFadeInAnimation = ObjectAnimator
        .ofFloat(hand, View.ALPHA, 0f, 1f)
        .setDuration(500L)

    val handEnterAnimationSet = AnimatorSet()
    handEnterAnimationSet.playTogether(handEnterAnimation, handFadeInAnimation)

    val handClickInAnimation = getClickInAnimation(hand)
    val handDragUpAnimation = getDragInAnimation(hand)
    // tileOne and the hand use the same drag helpers and durations, so they move up and down
    // together as if the hand carried the tile.
    val tile1DragDownAnimation = getDragReverseInAnimation(tileOne)
    val handDragDownAnimation = getDragReverseInAnimation(hand)
    val tile1DragUpAnimation = getDragInAnimation(tileOne)
    val handClickOutAnimation = getClickOutAnimation(hand)

    val handDragUpAnimationSet = AnimatorSet()
    handDragUpAnimationSet.playTogether(handDragUpAnimation , tile1DragUpAnimation)

    val handDragDownAnimationSet = AnimatorSet()
    handDragDownAnimationSet.playTogether(tile1DragDownAnimation, handDragDownAnimation)
    val handDragUpClickInAnimationSet = AnimatorSet()
    handDragUpClickInAnimationSet.playTogether(handClickInAnimation)

    handDragUpAnimationSet.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {}
        // Runs once the drag up finishes and before the drag down starts. It calls show(false) on
        // tileOne, show(true) on tileTwo and invisible(true) on the hand.
        override fun onAnimationEnd(animator: Animator) {
            tileOne.show(false)
            tileTwo.show(true)
            hand.invisible(true)
        }
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}

    })

    val handClickOutAnimationSet = AnimatorSet()
    handClickOutAnimationSet.playTogether(handClickOutAnimation)


    currentAnimation.playSequentially(
        handEnterAnimationSet,
        handDragUpClickInAnimationSet, handDragUpAnimationSet,
        handDragDownAnimationSet,
        handClickOutAnimationSet
    )

    handClickOutAnimationSet.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            tileOne.show(false)
        }
        override fun onAnimationEnd(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    })
    currentAnimation.setStartDelay(1500)

    currentAnimation.start()
    currentAnimation.addListener(object : Animator.AnimatorListener {
        // Undoes the mid-sequence swap at the start of each pass, so every loop begins with
        // tileOne and the hand shown and tileTwo not.
        override fun onAnimationStart(animator: Animator) {
            tileOne.show(true)
            tileTwo.show(false)
            hand.show(true)
        }
        override fun onAnimationEnd(animator: Animator) {

        }
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}

    })
    // The loop never ends on its own. onFinished runs after every pass, not just once, until the
    // caller cancels the returned set; a cancelled set also reports its end, which then does
    // neither.
    var cancelled = false
    currentAnimation.addListener(object : Animator.AnimatorListener {

        // Replays the whole sequence in a loop
        override fun onAnimationEnd(animator: Animator) {
            if (cancelled) return
            onFinished.invoke()
            currentAnimation.start()

        }
        override fun onAnimationCancel(animator: Animator) {
            cancelled = true
        }
        override fun onAnimationRepeat(animator: Animator) {}
        override fun onAnimationStart(animator: Animator) {}
    })
    return currentAnimation
}

/**
 * Moves a view from its laid-out position to 150 px above it over 500 ms, slowing near the end.
 */
fun getDragInAnimation(view: View): ObjectAnimator {
    val viewDragUpAnimation = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -150f)
    viewDragUpAnimation.interpolator = DecelerateInterpolator()
    return viewDragUpAnimation.setDuration(500L)
}

/**
 * Exact reverse of getDragInAnimation, going from 150 px above back to zero translation.
 */
fun getDragReverseInAnimation(view: View): ObjectAnimator {
    val viewDragDownAnimation = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -150f, 0f)
    viewDragDownAnimation.interpolator = DecelerateInterpolator()
    return viewDragDownAnimation.setDuration(500L)
}

/**
 * Shrinks the view to 90 percent on both axes over 1200 ms as the press half of a click.
 * getClickOutAnimation mirrors it back to full size.
 */
fun getClickInAnimation(view: View, isTextView: Boolean = false): ObjectAnimator {
    val scaleHolderX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f)
    val scaleHolderY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f)
    val scaledDownAnimation = ObjectAnimator.ofPropertyValuesHolder(view, scaleHolderX, scaleHolderY)
    scaledDownAnimation.duration = 1200L
    scaledDownAnimation.interpolator = DecelerateInterpolator()
    return scaledDownAnimation
}

fun getClickOutAnimation(view: View, isTextView: Boolean = false): ObjectAnimator {
    val scaleHolderX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.9f, 1f)
    val scaleHolderY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.9f, 1f)
    val scaledUpAnimation = ObjectAnimator.ofPropertyValuesHolder(view, scaleHolderX, scaleHolderY)
    scaledUpAnimation.duration = 1200L
    scaledUpAnimation.interpolator = DecelerateInterpolator()
    return scaledUpAnimation
}
