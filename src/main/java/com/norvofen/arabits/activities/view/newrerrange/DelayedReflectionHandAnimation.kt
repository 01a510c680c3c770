/*
 * Builds and starts a looping hint in which a hand fades in and rises, presses down with a shrink,
 * and tile one gives way to tile two. Each pass plays three steps in sequence: the hand entry, the
 * press, then the tile-two hold. Listeners on the press and tile-two steps switch tile visibility
 * through show. Listeners on the outer set reset visibility at each start and restart the set at
 * each end unless a cancel was seen. The helper functions below build scale and translation
 * animators with fixed values and durations.
 */
package com.norvofen.arabits.activities.view.newrerrange

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import com.norvofen.arabits.base.utils.show

/**
 * Plays hand fade-in and rise, then a hand press that hides tileOne, then shows tileTwo, and loops
 * until the returned set is cancelled, calling onFinished after each pass.
 */
fun animateRearrangeTilesIconClick(hand: View, tileOne: TextView, tileTwo: TextView, onFinished: () -> Unit = {}): AnimatorSet {
    val set = AnimatorSet()
    // Starts the hand 50 px below its laid-out place, so together with the fade-in it appears to
    // rise into position.
    val animHandRise = ObjectAnimator.ofFloat(hand, View.TRANSLATION_Y, 50f, 0f).setDuration(500)
    val animHandFadeIn = ObjectAnimator.ofFloat(hand, View.ALPHA, 0.0f, 1.0f).setDuration(500)
    val rearrangeTilesLTR_A1 = ObjectAnimator.ofFloat(tileOne, View.ALPHA, 0.0f, 0.0f).setDuration(2000)
    // Goes from 1.0 to 1.0, so it changes nothing visible; it only holds tileTwo at full opacity
    // for 2000 ms, which sets the length of the final step.
    val rearrangeTilesLTR_B1 =
        ObjectAnimator.ofFloat(tileTwo, View.ALPHA, 1.0f, 1.0f).setDuration(2000)
    val rearrangeTilesRTL_A1 =
        ObjectAnimator.ofFloat(tileOne, View.ALPHA, 1.0f, 1.0f).setDuration(1000)
    val rearrangeTilesRTL_B1 =
        ObjectAnimator.ofFloat(tileTwo, View.ALPHA, 0.0f, 0.0f).setDuration(1000)
    val tileOneStart = AnimatorSet()
    tileOneStart.playTogether(animHandFadeIn, animHandRise)
    val tileOneClickIn = getClickInAnimation(hand)
    val tileOneClickInY = getDragInAnimationY(hand)
    val tileTwoTileInY = getDragInAnimationY(tileOne)
    val tileTwoTileInX = getDragInAnimationX(hand)
    val tileOneTileInX = getDragInAnimationX(tileOne)
    val tileTwoTileReverseInY = getDragReverseInAnimationY(tileOne)
    val tileOneTileReverseInY = getDragReverseInAnimationY(hand)
    val tileTwoTileReverseInX = getDragReverseInAnimationX(tileOne)
    val tileOneTileReverseInX = getDragReverseInAnimationX(hand)
    val tileOneClickOut = getClickOutAnimation(hand)
    val showTileTwo: AnimatorSet = AnimatorSet()
    showTileTwo.playTogether(rearrangeTilesLTR_B1)
    // tileTwo is shown as this step begins, after the press step has already hidden tileOne.
    showTileTwo.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            tileTwo.show(true)
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    })
    showTileTwo.startDelay = 100

    val hideTileTwo = AnimatorSet()
    hideTileTwo.playTogether(rearrangeTilesRTL_B1)
    val clickIn = AnimatorSet()
    clickIn.playTogether(tileOneClickIn)
    clickIn.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }

        override fun onAnimationCancel(animator: Animator) {}
        // tileOne is hidden only once the press has completed, so the tile vanishes at the bottom
        // of the hand's press.
        override fun onAnimationEnd(animator: Animator) {
            tileOne.show( false)
        }

        override fun onAnimationRepeat(animator: Animator) {}
    })
    val clickOut = AnimatorSet()
    clickOut.playTogether(tileOneClickOut)
    // The order matters: the press must follow the hand entry, and tileTwo may appear only after
    // tileOne has been hidden.
    set.playSequentially(tileOneStart, clickIn, showTileTwo)
    clickOut.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            tileOne.show( true)
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    })
    set.start()

    // Runs at the start of every pass, undoing the previous pass's end state, in which tileOne is
    // hidden and tileTwo is shown.
    set.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            tileOne.show( true)
            tileTwo.show( false)
            hand.show( true)
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {}

        override fun onAnimationRepeat(animator: Animator) {}
    })

    // Restart the hint animation each time it finishes, unless it was cancelled: a cancelled set
    // also reports its end.
    var cancelled = false
    set.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {}

        // The flag is never cleared, so once cancelled the set no longer restarts itself, even if
        // it is started again.
        override fun onAnimationCancel(animator: Animator) {
            cancelled = true
        }
        override fun onAnimationEnd(animator: Animator) {
            if (cancelled) return
            onFinished()
            // Restarting from onAnimationEnd makes the loop endless; it only stops once the set is
            // cancelled. A pass takes 500 + 1200 + 100 + 2000 = 3800 ms.
            set.start()
        }

        override fun onAnimationRepeat(animator: Animator) {}
    })
    return set
}


/**
 * Starts from 1.0 rather than from the current scale, so each restarted pass presses from full
 * size; it runs 1200 ms and eases out, leaving the view at 0.9.
 */
fun getClickInAnimation(view: View, isTextView: Boolean = false): ObjectAnimator {
    val pvSx = PropertyValuesHolder.ofFloat(
        View.SCALE_X, 1.0f, 0.9f
    )
    val pvSy = PropertyValuesHolder.ofFloat(
        View.SCALE_Y, 1.0f, 0.9f
    )
    val animator = ObjectAnimator.ofPropertyValuesHolder(view, pvSx, pvSy)
    animator.setDuration(1200)
    animator.interpolator = DecelerateInterpolator()
    return animator
}

/**
 * Mirror of the click-in animator: it scales 0.9 back to 1.0 over 1200 ms with the same easing.
 */
fun getClickOutAnimation(view: View, isTextView: Boolean = false): ObjectAnimator {
    val pvSx = PropertyValuesHolder.ofFloat(
        View.SCALE_X, 0.9f, 1.0f
    )
    val pvSy = PropertyValuesHolder.ofFloat(
        View.SCALE_Y, 0.9f, 1.0f
    )
    val animator = ObjectAnimator.ofPropertyValuesHolder(view, pvSx, pvSy)
    animator.setDuration(1200)
    animator.interpolator = DecelerateInterpolator()
    return animator
}

/**
 * Translation values are in pixels: the view moves 420 px up over 500 ms, slowing toward the end.
 */
fun getDragInAnimationY(view: View): ObjectAnimator {
    val tyAnim = ObjectAnimator.ofFloat(
        view, View.TRANSLATION_Y, 0.0F,  -420f
    )
    tyAnim.interpolator = DecelerateInterpolator()
    return tyAnim.setDuration(500)
}

/**
 * Moves the view 320 px to the right over 500 ms, easing out.
 */
fun getDragInAnimationX(view: View): ObjectAnimator {
    val txAnim = ObjectAnimator.ofFloat(
        view, View.TRANSLATION_X, 0.0F,
        320f
    )
    txAnim.interpolator = DecelerateInterpolator()
    return txAnim.setDuration(500)
}

/**
 * Runs from -420 to 0 in 5 ms, so in practice the view snaps back to its laid-out Y.
 */
fun getDragReverseInAnimationY(view: View): ObjectAnimator {
    val tyAnim = ObjectAnimator.ofFloat(
        view, View.TRANSLATION_Y,
       -420f,0.0f
    )
    tyAnim.interpolator = DecelerateInterpolator()
    return tyAnim.setDuration(5)
}

/**
 * The same snap back for X: from 320 to 0 in 5 ms.
 */
fun getDragReverseInAnimationX(view: View): ObjectAnimator {

    val txAnim = ObjectAnimator.ofFloat(
        view, View.TRANSLATION_X,
        320f, 0.0f
    )
    txAnim.interpolator = DecelerateInterpolator()
    return txAnim.setDuration(5)
}
