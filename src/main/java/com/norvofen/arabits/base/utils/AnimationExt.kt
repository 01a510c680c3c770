/*
 * View extensions for short UI animations. The two fades load XML animation resources and force a
 * 200 ms decelerating timing. The other helpers build property animators for scale, translation
 * and rotation. Those helpers take a nullable receiver and do nothing when it is null. popUp grows
 * a view to 1.1× and popBackDown returns it to 1×, so they are meant to be called as a pair around
 * a press or focus.
 */
package com.norvofen.arabits.base.utils

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import com.norvofen.arabits.R

fun View.fadeInFromBottom() {
   val show = AnimationUtils.loadAnimation(context, R.anim.fade_from_bottom)
   show.duration = 200
   show.interpolator = DecelerateInterpolator()
   startAnimation(show)
}

fun View.fadeOutToBottom() {
   val hide = AnimationUtils.loadAnimation(context, R.anim.fade_to_bottom)
   hide.duration = 200
   hide.interpolator = DecelerateInterpolator()
   startAnimation(hide)
}

/**
 * Scales X and Y together from 1 to 1.1 over 200 ms with overshoot.
 */
fun View?.popUp() {
   if (this != null) {
      val scaleX = ObjectAnimator.ofFloat(this, View.SCALE_X, 1f, 1.1f)
      val scaleY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 1f, 1.1f)

      val scaleUp = AnimatorSet()
      scaleUp.interpolator = OvershootInterpolator()
      scaleUp.duration = 200
      scaleUp.playTogether(scaleX, scaleY)
      // If the view is not at rest scale, for example while a 100 ms popBackDown is still running,
      // the start is delayed 100 ms, which matches that duration.
      if (this.scaleX != 1f) {
         scaleUp.startDelay = 100
      }

      scaleUp.start()
   }
}

fun View?.popBackDown() {
   if (this != null) {
      val scaleX = ObjectAnimator.ofFloat(this, View.SCALE_X, 1.1f, 1f)
      val scaleY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 1.1f, 1f)

      val scaleDown = AnimatorSet()
      scaleDown.interpolator = DecelerateInterpolator()
      scaleDown.duration = 100

      scaleDown.playTogether(scaleX, scaleY)
      // The same delay applies whenever the view is not at the full 1.1 scale, for example while
      // popUp is still running.
      if (this.scaleX != 1.1f) {
         scaleDown.startDelay = 100
      }

      scaleDown.start()
   }
}

/**
 * Moves the view up 100 px and right 50 px (counted from translation 1) in 100 ms, then calls
 * onFinished.
 */
fun View?.moveUp(onFinished: () -> Unit) {
   if (this != null) {
      val moveY = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, 1f, -100f)
      val moveX = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 1f, 50f)

      val moveAnim = AnimatorSet()
      moveAnim.interpolator = DecelerateInterpolator()
      moveAnim.duration = 100

      moveAnim.playTogether(moveY, moveX)

      moveAnim.addListener(object : android.animation.Animator.AnimatorListener {
         // Android also calls onAnimationEnd after a cancel, so onFinished runs in that case too.
         override fun onAnimationEnd(animator: android.animation.Animator) {
            onFinished()
         }

         override fun onAnimationRepeat(animator: android.animation.Animator) {}
         override fun onAnimationCancel(animator: android.animation.Animator) {}
         override fun onAnimationStart(animator: android.animation.Animator) {}
      })

      moveAnim.start()
   }
}

fun View?.wiggle() {
   if (this != null) {
      val spin = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f)
      val spinBack = ObjectAnimator.ofFloat(this, View.ROTATION, 360f, -360f)

      // AnimatorSet's duration is applied to every child, so each of the four sequential steps
      // lasts 2000 ms, about 8 s in all.
      val wiggleAnim = AnimatorSet()
      wiggleAnim.interpolator = OvershootInterpolator()
      wiggleAnim.duration = 2000
      wiggleAnim.playSequentially(spin, spinBack, spin, spinBack)
      wiggleAnim.start()
   }
}
