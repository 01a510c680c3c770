/*
 * Builds the hand tap animation used in the conversation screen, plus the press and release scale
 * animators it is built from. animateIconClick chains three steps in order: the hand enters, is
 * pressed, then released. Listeners hide the English text when the whole set starts and show it
 * when the press ends. The set restarts itself from its end listener until it is cancelled.
 */
package com.norvofen.arabits.activities.view.conversation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import com.norvofen.arabits.base.utils.show

// Slides the hand in, plays a press/release on it and reveals the English text; the whole sequence
// repeats until the returned set is cancelled.
fun animateIconClick(hand: View, englishText: TextView, onFinished: () -> Unit = {}): AnimatorSet {
    val wholeAnim = AnimatorSet()
    // The hand starts 100 px below its resting place and rises to 0 while it fades in over the
    // same 500 ms.
    val handRiseAnim = ObjectAnimator.ofFloat(hand,View.TRANSLATION_Y, 100.0f, 0.0f).setDuration(500L)
    val handFadeInAnim = ObjectAnimator.ofFloat(hand, View.ALPHA, 0.0f, 1.0f).setDuration(500L)
    val handEnterAnim = AnimatorSet().apply {
        playTogether(handRiseAnim, handFadeInAnim)
    }
    val clickInAnim = getClickInAnimation(hand)
    // apply returns the same animator, so this listener is attached to clickInAnim itself, and the
    // text appears only once the press finishes.
    val clickInAnimAndShowEnglishText = clickInAnim.apply {
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                englishText.show(true)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
    }
    val clickInAnimSet = AnimatorSet().apply {
        playTogether(clickInAnimAndShowEnglishText)
    }
    val clickOutAnim = getClickOutAnimation(hand)
    val clickOutAnimSet = AnimatorSet().apply {
        playTogether(clickOutAnim)
    }
    // startDelay stays on the set, so every cycle waits 1500 ms and then runs 500 + 800 + 800 =
    // 2100 ms, about 3.6 s per loop.
    wholeAnim.apply {
        playSequentially(handEnterAnim, clickInAnimSet, clickOutAnimSet)
        startDelay = 1500L
        start()
    }
    wholeAnim.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            // Hides the text at the start of each cycle, so it shows again only after that cycle's
            // press.
            englishText.show(false)
        }

        override fun onAnimationEnd(animation: Animator) {

        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {

        }
    })
    wholeAnim.addListener(object : Animator.AnimatorListener {
        // Set on cancel, so the end that follows a cancel does not start the set again.
        var cancelled = false

        override fun onAnimationStart(animation: Animator) {

        }

        // Restarting here produces the endless loop, and onFinished runs once per completed cycle.
        override fun onAnimationEnd(animation: Animator) {
            if (cancelled) return
            onFinished()
            wholeAnim.start()
        }

        // Android calls onAnimationEnd right after a cancel, so this flag is what stops the
        // restart.
        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationRepeat(animation: Animator) {

        }
    })
    return wholeAnim
}

/**
 * Shrinks the view to 90 % over 800 ms, slowing toward the end; when isTextView is true, the view
 * is also shown when the animator is built.
 */
fun getClickInAnimation(view: View, isTextView: Boolean = false): ObjectAnimator {
    val anim = ObjectAnimator.ofPropertyValuesHolder(view,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 0.9f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 0.9f))
    anim.duration = 800L
    anim.interpolator = DecelerateInterpolator()
    if(isTextView) {
        view.show(isTextView)
    }
    return anim
}

/**
 * Mirror of the press animation: it scales from 90 % back to full size with the same duration and
 * easing.
 */
fun getClickOutAnimation(view: View, isTextView: Boolean = false): ObjectAnimator {
    val anim = ObjectAnimator.ofPropertyValuesHolder(
        view,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 0.9f, 1.0f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.9f, 1.0f)
    )
    anim.duration = 800L
    anim.interpolator = DecelerateInterpolator()
    if (isTextView) {
        view.show(isTextView)
    }
    return anim
}
