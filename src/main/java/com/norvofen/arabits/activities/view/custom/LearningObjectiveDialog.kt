/*
 * Shows a non-cancelable dialog with a heading, a message and a button, and animates its main
 * image and glitter into view. show() displays the dialog, starts the animation, then fills in the
 * texts and wires the button. The button is the only way this code closes the dialog: it dismisses
 * first and then calls onComplete. Empty defaults for heading and message leave those views with
 * empty text.
 */
package com.norvofen.arabits.activities.view.custom

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.show

class LearningObjectiveDialog(
        context: Context,
        private val heading: String = "",
        private val message: String = "",
        private val onComplete: () -> Unit
) {

    private val builder: AlertDialog.Builder =
            AlertDialog.Builder(context)
                    .setView(R.layout.dialog_learning_objective)
                    .setCancelable(false)

    /**
     * Created eagerly, so the window styling in init applies before show().
     */
    private var alert: AlertDialog? = builder.create()

    init {
        alert?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        alert?.window?.attributes?.windowAnimations = R.style.alertDialogAnimation
    }

    /**
     * Views are looked up only after alert.show(), because the layout content exists once the
     * dialog has been shown.
     */
    fun show() {
        alert?.show()
        animateImage()

        alert
                ?.findViewById<TextView>(R.id.learningObjectiveDialogHeading)
                ?.setText(heading)

        alert
                ?.findViewById<TextView>(R.id.learningObjectiveDialogMessage)
                ?.setText(message)

        alert
                ?.findViewById<TextView>(R.id.learningObjectiveDialogBtn)
                ?.apply {

                    // Dismissing before onComplete means the dialog is already closed when the
                    // caller's continuation runs.
                    setOnClickListener {
                        dismiss()
                        onComplete()
                    }

                }

    }

    private fun animateImage() {
        val mainImage = alert?.findViewById<View>(R.id.learningObjectiveDialogMainImage)
        val glitterImage = alert?.findViewById<View>(R.id.learningObjectiveDialogGlitterIV)
        // Both images grow from zero to full size using the same holders.
        val scaleXUp = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f)
        val scaleYUp = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f)
        val scaleUp =
                ObjectAnimator.ofPropertyValuesHolder(mainImage, scaleXUp, scaleYUp)
                        .apply {
                            interpolator = DecelerateInterpolator()
                            duration = 400
                            addListener(object : Animator.AnimatorListener {
                                override fun onAnimationRepeat(animator: Animator) = Unit
                                override fun onAnimationEnd(animator: Animator) = Unit
                                override fun onAnimationCancel(animator: Animator) = Unit
                                // Runs after the 200 ms set delay, revealing the image as its
                                // scale-up begins.
                                override fun onAnimationStart(animator: Animator) {
                                    mainImage.show(animateIn = true)
                                }
                            })
                        }
        val scaleGlitterUp =
                ObjectAnimator.ofPropertyValuesHolder(glitterImage, scaleXUp, scaleYUp)
                        .apply {
                            interpolator = DecelerateInterpolator()
                            duration = 300
                            addListener(object : Animator.AnimatorListener {
                                override fun onAnimationRepeat(animator: Animator) = Unit
                                override fun onAnimationEnd(animator: Animator) = Unit
                                override fun onAnimationCancel(animator: Animator) = Unit
                                override fun onAnimationStart(animator: Animator) {
                                    glitterImage.show(animateIn = true)
                                }
                            })
                        }

        // After 200 ms both animations start: the glitter reaches full size at 500 ms and the main
        // image at 600 ms.
        val scale = AnimatorSet().apply {
            playTogether(scaleUp, scaleGlitterUp)
            startDelay = 200
        }

        scale.start()
    }

    /**
     * Closes the dialog with no owner-activity check; it is called from the button before
     * onComplete.
     */
    private fun dismiss() = alert?.dismiss()

}
