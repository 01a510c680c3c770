/*
 * Shows a non-cancelable reward dialog that fills in a reward picture and message, animates the
 * picture in, and then closes itself and calls onComplete after dialogTimeout. Construction builds
 * the AlertDialog and styles its window, and show() is the single entry point. show() runs its
 * steps in order: display, populate, animate, start the timer. The timer job is shared state:
 * populateWithReward installs a dismiss listener that cancels it, and setTimeout assigns it, so
 * closing the dialog another way stops a pending timeout. The timed close dismisses only while an
 * owner activity is set, but it calls onComplete either way.
 */
package com.norvofen.arabits.activities.view.custom

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.show
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Styled alert that shows a completion reward and closes itself after a timeout
 */
class CompletionDialog(
        val context: Context,
        private val onComplete: () -> Unit,
        private val mainText: String? = null,
        private val reward: CompletionReward = CompletionReward.Star
) {
    private val TAG = "CompletionDialog"
    /**
     * Each reward picks the image shown in the dialog and the word used in the default message.
     */
    enum class CompletionReward {
        Star,
        GreenTick,
        Trophy;

        val drawable: Int
            get() = when (this) {
                Star -> R.drawable.ic_star_yellow_w_border
                Trophy -> R.drawable.ic_trophy
                GreenTick -> R.drawable.ic_green_tick_w_white_border
            }

        /**
         * Lower-cases the constant name as it stands, so GreenTick gives "greentick" and the
         * default message reads "You got a greentick!".
         */
        val text: String
            get() = name.toLowerCase()
    }

    /**
     * Back presses and outside touches do not close it, so only the timeout or a dismiss from code
     * does.
     */
    private val builder: AlertDialog.Builder =
            AlertDialog.Builder(context)
                    .setView(R.layout.dialog_listening_complete)
                    .setCancelable(false)

    /**
     * Assigned only in setTimeout, and read by the dismiss listener.
     */
    private lateinit var timeOutCoroutine: Job
    private var alert: AlertDialog?

    init {
        alert = builder.create()
        // The builder sets no owner activity, so the dialog is given the activity it is shown on.
        (context as? Activity)?.let { alert?.setOwnerActivity(it) }
        // With a transparent window background, only what the layout itself draws is visible.
        alert?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        alert?.window?.attributes?.windowAnimations = R.style.alertDialogAnimation
    }

    private fun populateWithReward() {
        val drawable = reward.drawable
        val text = reward.text

        // A caller-supplied mainText replaces the generated message entirely.
        val mainTextString = mainText ?: "You got a $text!"

        alert
                ?.findViewById<ImageView>(R.id.listeningCompletedDialogStarIV)
                ?.setImageResource(drawable)

        alert
                ?.findViewById<TextView>(R.id.listeningCompletedDialogStarMessageTV)
                ?.setText(mainTextString)

        // Cancels a still-pending timer whenever the dialog closes, so onComplete does not fire
        // later after a dismissal made elsewhere.
        alert?.setOnDismissListener { if (timeOutCoroutine.isActive) timeOutCoroutine.cancel() }
    }

    fun show() {
        // Shown first because the following calls look up views in the dialog's content, which is
        // set up when the dialog is first shown.
        alert?.show()
        populateWithReward()
        animateStar()
        setTimeout()
    }

    private fun animateStar() {
        val starImage = alert?.findViewById<View>(R.id.listeningCompletedDialogStarIV)
        val glitterImage = alert?.findViewById<View>(R.id.listeningCompletedDialogStarGlitterIV)
        // The same scale holders drive both the star and the glitter, each growing from zero to
        // full size.
        val scaleXUp = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f)
        val scaleYUp = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f)
        // The star turns from -72 degrees back to upright, and the overshoot interpolator swings
        // it slightly past 0 before it settles.
        val rotate = PropertyValuesHolder.ofFloat(View.ROTATION, -72f, 0f)
        val scaleUp =
                ObjectAnimator.ofPropertyValuesHolder(starImage, scaleXUp, scaleYUp).apply {
                    interpolator = DecelerateInterpolator()
                    duration = 400
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animator: Animator) =
                                Unit

                        override fun onAnimationEnd(animator: Animator) =
                                Unit

                        override fun onAnimationCancel(animator: Animator) =
                                Unit

                        // Fires after the set's 200 ms start delay, so the star is revealed just
                        // as it begins to grow from zero scale.
                        override fun onAnimationStart(animator: Animator) {
                            starImage.show(animateIn = true)
                        }
                    })
                }
        val rotation = ObjectAnimator.ofPropertyValuesHolder(starImage, rotate)
                .apply {
                    interpolator = OvershootInterpolator()
                    duration = 700
                }
        val scaleGlitterUp =
                ObjectAnimator.ofPropertyValuesHolder(glitterImage, scaleXUp, scaleYUp)
                        .apply {
                            interpolator = DecelerateInterpolator()
                            duration = 300
                            addListener(object : Animator.AnimatorListener {
                                override fun onAnimationRepeat(animator: Animator) =
                                        Unit

                                override fun onAnimationEnd(animator: Animator) =
                                        Unit

                                override fun onAnimationCancel(animator: Animator) =
                                        Unit

                                override fun onAnimationStart(animator: Animator) {
                                    glitterImage.show(animateIn = true)
                                }
                            })
                        }

        // All three start together after 200 ms. The glitter reaches full size at 500 ms, the star
        // at 600 ms, and the rotation ends at 900 ms, all well inside the 2000 ms timer started
        // right after.
        val scale = AnimatorSet().apply {
            playTogether(scaleUp, scaleGlitterUp, rotation)
            startDelay = 200
        }

        scale.start()
    }

    private fun setTimeout() {
        // The catch only covers launching the job; anything thrown inside the coroutine body is
        // not caught here.
        try {
            // The timer is not tied to any lifecycle, so it keeps running after the host goes
            // away; the dismiss listener is what cancels it. It runs on the main thread, where
            // the dialog is closed and onComplete does its UI work.
            timeOutCoroutine = GlobalScope.launch(Dispatchers.Main) {
                delay(dialogTimeout)
                // Dismissing fires the listener, which cancels this same job, yet onComplete still
                // runs because no suspension point follows. Without an owner activity the dismiss
                // does nothing, and onComplete is still called.
                dismiss()
                onComplete()
            }
        } catch (e: Exception) {
            Log.d(TAG, "time Out Coroutine", e)
        }
    }

    // Only dismiss while the dialog still has an owner activity
    private fun dismiss() = alert?.ownerActivity?.let { alert?.dismiss() }

    companion object {
        /**
         * Milliseconds from show() to the automatic close.
         */
        const val dialogTimeout = 2000L
    }
}
