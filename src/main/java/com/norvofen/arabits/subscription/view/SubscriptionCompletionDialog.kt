/*
 * Shows a success dialog that the user can't cancel, plays an entrance animation for a star and
 * its glitter, and calls onFinished once the explore button is tapped. setListeners both starts
 * the animation and wires the button. animateStar groups three animators into one AnimatorSet: a
 * scale and a rotation on the star, and a scale on the glitter. Each image is revealed from its
 * animator's start callback.
 */
package com.norvofen.arabits.subscription.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog
import com.norvofen.arabits.base.utils.show

class SubscriptionCompletionDialog(context: Context, private val onFinished: () -> Unit) : BaseDialog(context, R.layout.dialog_subscription_success) {

    /**
     * Set to false so the dialog is not cancelable; tapping the explore button is the path that
     * leads to onFinished.
     */
    override var cancelable = false

    override fun setListeners() {
        animateStar()
        alert?.findViewById<TextView>(R.id.subscriptionSuccessDialogExploreButton)?.setOnClickListener {
            // The dialog is dismissed before onFinished runs, so the callback sees it already
            // closing.
            this.dismiss()
            onFinished()
        }
    }

    private fun animateStar() {
        // If alert is null, both lookups give null and the animators below have no view to act on.
        val mainIv = alert?.findViewById<View>(R.id.subscriptionSuccessDialogMainIV)
        val glitterIv = alert?.findViewById<View>(R.id.subscriptionSuccessDialogGlitterIV)
        val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f)
        val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f)
        val rotation = PropertyValuesHolder.ofFloat(View.ROTATION, -72f, 0f)

        // The star's scale lasts 400 ms, while its rotation lasts 700 ms, so the star keeps
        // turning for about 300 ms after reaching full size.
        val animatorMainIv = ObjectAnimator.ofPropertyValuesHolder(mainIv, scaleX, scaleY)
        animatorMainIv.interpolator = DecelerateInterpolator()
        animatorMainIv.duration = 400
        animatorMainIv.addListener(object: Animator.AnimatorListener{
            override fun onAnimationStart(animator: Animator) {
                // Runs only when the animator starts, which is after the set's 200 ms start delay,
                // not when animateStar is called.
                mainIv.show(true)
            }
            override fun onAnimationEnd(animator: Animator) {
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

        })
        // This rotates mainIv from -72 to 0 degrees; the overshoot carries it briefly past 0
        // before it settles.
        val animatorRotation = ObjectAnimator.ofPropertyValuesHolder(mainIv, rotation)
        animatorRotation.interpolator = OvershootInterpolator()
        animatorRotation.duration = 700
        // This scales glitterIv; it reuses the same scaleX/scaleY holders as the star, so both
        // grow from 0 to 1.
        val animatorGlitterIv = ObjectAnimator.ofPropertyValuesHolder(glitterIv, scaleX, scaleY)
        animatorGlitterIv.interpolator = DecelerateInterpolator()
        // At 300 ms, the glitter finishes growing before the star does.
        animatorGlitterIv.duration = 300
        animatorGlitterIv.addListener(object: Animator.AnimatorListener{
            override fun onAnimationStart(animator: Animator) {
                glitterIv.show(true)
            }

            override fun onAnimationEnd(animator: Animator) {
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

        })
        val set = AnimatorSet()
        // All three children begin together, so the set runs as long as its longest child, the 700
        // ms rotation, and ends about 900 ms after start() counting the delay.
        set.playTogether(animatorMainIv, animatorGlitterIv, animatorRotation)
        set.startDelay = 200
        set.start()
    }
}
