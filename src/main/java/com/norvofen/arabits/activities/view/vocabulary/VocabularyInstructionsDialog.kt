/*
 * Shows the vocabulary instructions dialog, which cannot be cancelled and is closed by its button.
 * When the base dialog asks for listeners, the button is wired to dismiss, and a hint animation of
 * the hand and speaker is started and kept in animation.
 */
package com.norvofen.arabits.activities.view.vocabulary

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog

class VocabularyInstructionsDialog(context: Context): BaseDialog(context, R.layout.dialog_vocabulary_instructions) {

    override var cancelable: Boolean = false

    override fun setListeners() {
        // If alert is null, neither the button nor the animation is set up.
        alert?.let { alert ->
            alert.findViewById<TextView>(R.id.vocabulary_instructions_dialog_btn)?.setOnClickListener {
                dismiss()
            }

            //animations
            val hand = alert.findViewById<View>(R.id.vocabulary_instructions_dialog_hand)
            val speaker = alert.findViewById<ImageView>(R.id.vocabulary_instructions_dialog_speaker)
            animate(hand, speaker)
        }
    }

    // The hint loops until the dialog is dismissed, which cancels it.
    private fun animate(hand: View, speaker: ImageView) {
        animation = animateIconClick(hand, speaker)
    }
}
