/*
 * Plays a looping hint in which a hand view slides in, then the hand and an icon shrink and grow
 * together as if tapped. animateIconClick builds the sequence from the click-in and click-out
 * helpers and starts it. On every uncancelled end it calls onFinished and starts the sequence
 * again. The caller can stop the loop by cancelling the returned set.
 */
package com.norvofen.arabits.activities.view.vocabulary

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.animation.DecelerateInterpolator

fun animateIconClick(
    hand: View,
    icon: View,
    onFinished: () -> Unit = {},
): AnimatorSet {

    val mainAnimator = AnimatorSet()
    // The hand rises 100 px to its resting position over 300 ms while fading in over 200 ms, so
    // this step lasts 300 ms.
    val handAppearAnimation =
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(hand, View.TRANSLATION_Y, 100f, 0f).setDuration(300),
                ObjectAnimator.ofFloat(hand, View.ALPHA, 0f, 1f).setDuration(200)
            )
        }

    val handClickInAnimation = getClickInAnimation(hand)
    val handClickOutAnimation = getClickOutAnimation(hand)
    val iconClickInAnimation = getClickInAnimation(icon)
    val iconClickOutAnimation = getClickOutAnimation(icon)

    val clickInAnimation =
        AnimatorSet().apply {
            playTogether(handClickInAnimation, iconClickInAnimation)
        }
    val clickOutAnimation =
        AnimatorSet().apply {
            playTogether(handClickOutAnimation, iconClickOutAnimation)
        }

    // With the 500 ms start delay, each pass takes 500 + 300 + 200 + 200 = 1200 ms, and the delay
    // applies again on every restart.
    mainAnimator.playSequentially(handAppearAnimation, clickInAnimation, clickOutAnimation)
    mainAnimator.startDelay = 500
    mainAnimator.start()

    // A cancelled set also reports its end, which must neither call onFinished nor restart it.
    var cancelled = false
    mainAnimator.addListener(
        object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            // Restarting on end keeps the hint looping
            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) return
                onFinished.invoke()
                mainAnimator.start()
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationRepeat(animation: Animator) {}
        }
    )

    return mainAnimator
}

/**
 * Shrinks the view to 90% on both axes over 200 ms, slowing toward the end. getClickOutAnimation
 * reverses the same scale.
 */
fun getClickInAnimation(view: View): ObjectAnimator =
    ObjectAnimator.ofPropertyValuesHolder(
        view,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f)
    ).setDuration(200)
        .apply {
            interpolator = DecelerateInterpolator()
        }

fun getClickOutAnimation(view: View): ObjectAnimator =
    ObjectAnimator.ofPropertyValuesHolder(
        view,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 0.9f, 1f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.9f, 1f)
    ).setDuration(200)
        .apply {
            interpolator = DecelerateInterpolator()
        }
