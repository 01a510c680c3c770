/*
 * Builds a completion dialog that the user cannot dismiss by cancelling, and it shows a progress
 * line, a heading and an image chosen from allCorrect. show() displays it, looks up the views,
 * wires three buttons to the caller's callbacks and then plays an entrance animation. The image
 * and heading are picked once, at construction. The views can only be found after alert.show(),
 * because AlertDialog inflates its custom view when it is shown. Each button runs its callback and
 * then dismisses the dialog.
 */
package com.norvofen.arabits.activities.view.custom

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.show

class PracticeCompletionDialog(context: Context, private val completedBits: Int,
                               private val totalBits: Int, allCorrect: Boolean,
                               private val onRestartPressed: () -> Unit,
                               private val onContinuePressed: () -> Unit,
                               private val onClosePressed: () -> Unit) {

    /**
     * With setCancelable(false), the back key and touches outside do not close the dialog, so only
     * the three buttons or dismiss() can end it.
     */
    private val builder = AlertDialog.Builder(context)
            .setView(R.layout.dialog_practice_complete)
            .setCancelable(false)

    private val centerImage = if (allCorrect) R.drawable.dialog_practice_completed_thumbsup else R.drawable.ic_green_tick
    private val headingText = if (allCorrect) context.getString(R.string.dialog_bit_completion_heading_all_correct)
                              else context.getString(R.string.dialog_bit_completion_heading_not_all_correct)
    /**
     * The dialog is created eagerly so that init can change its window before the first show.
     */
    private var alert: AlertDialog? = builder.create()
    private var restartBtn: TextView? = null
    private var continueBtn: TextView? = null
    private var closeBtn: ImageView? = null

    init {
        // The transparent window background leaves only the layout's own drawing visible, without
        // the default dialog frame.
        alert?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        alert?.window?.attributes?.windowAnimations = R.style.alertDialogAnimation
    }

    private fun setText(textView: TextView?, totalBits: Int, completedBits: Int)  {
        // The text comes from a literal template rather than a string resource, so completedBits=3
        // and totalBits=5 give "3 of 5 completed".
        val completionText = "$completedBits of $totalBits completed"
        textView?.text = completionText
    }

    fun show() {
        // This call must come first, because before it the content view is not inflated, every
        // findViewById below returns null, and the safe calls would silently skip all setup.
        alert?.show()
        continueBtn = alert?.findViewById(R.id.practiceCompletionDialogPositiveBtn)
        restartBtn = alert?.findViewById(R.id.practiceCompletionDialogNegativeBtn)
        closeBtn = alert?.findViewById(R.id.practiceCompletionDialogCloseBtn)
        alert?.findViewById<ImageView>(R.id.practiceCompletionImageView)?.setImageResource(centerImage)
        setText(alert?.findViewById(R.id.practiceCompletionDialogMessageTV),
                totalBits, completedBits)
        alert?.findViewById<TextView>(R.id.practiceCompletionDialogHeadingTV)?.text = headingText
        // The callback runs before dismiss(), so the dialog is still showing while the caller
        // reacts.
        continueBtn?.setOnClickListener {
            onContinuePressed()
            dismiss()
        }
        restartBtn?.setOnClickListener {
            onRestartPressed()
            dismiss()
        }
        closeBtn?.setOnClickListener {
            onClosePressed()
            dismiss()
        }

        animateCenterImage()
    }

    private fun animateCenterImage() {
        val centerImageView = alert?.findViewById<View>(R.id.practiceCompletionImageView)
        val glitterImageView = alert?.findViewById<View>(R.id.practiceCompletionGlitterImageView)

        // The center and glitter animators share these two holders, and both grow their view from
        // zero to full size.
        val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f, 1.0f)
        val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f, 1.0f)
        // The rotation starts at -72 degrees, and with the OvershootInterpolator below it swings
        // past 0 before settling upright.
        val rotation = PropertyValuesHolder.ofFloat(View.ROTATION, -72.0f, 0.0f)

        val expandAnimator = ObjectAnimator.ofPropertyValuesHolder(centerImageView, scaleX, scaleY).apply {
            interpolator = DecelerateInterpolator()
            duration = 400
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                    // show(true) is called only when the expansion actually starts, which is after
                    // the set's start delay.
                    centerImageView.show(true)
                }
            })
        }

        val rotateAnimator = ObjectAnimator.ofPropertyValuesHolder(centerImageView, rotation).apply {
            interpolator = OvershootInterpolator()
            duration = 700
        }

        // At 300 ms the glitter finishes before the center image's 400 ms expansion and 700 ms
        // rotation.
        val glitteryAnimator = ObjectAnimator.ofPropertyValuesHolder(glitterImageView, scaleX, scaleY).apply {
            interpolator = DecelerateInterpolator()
            duration = 300
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationStart(animator: Animator) {
                    glitterImageView.show(true)
                }
            })
        }

        // All three animators start at once after a 100 ms delay, so the whole entrance takes 100
        // + 700 = 800 ms.
        val animatorSet = AnimatorSet().apply {
            playTogether(expandAnimator, glitteryAnimator, rotateAnimator)
            startDelay = 100
        }

        animatorSet.start()
    }

    /**
     * Each button listener also calls this after its callback.
     */
    fun dismiss() = alert?.dismiss()

}
