/*
 * Shows a tip dialog that is marked not cancelable, so the button is the way onward. The button
 * dismisses the dialog and then runs onGotIt. When listeners are set, the hand image and the
 * English text view are looked up and animated together.
 */
package com.norvofen.arabits.activities.view.conversation

import android.content.Context
import android.widget.TextView
import android.view.View
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog

class ConversationQuickTipDialog(context: Context, private val onGotIt: () -> Unit) :
    BaseDialog(context, R.layout.dialog_conversation_learning) {

    override var cancelable: Boolean = false

    override fun setListeners() {

        alert?.apply {
            this.findViewById<TextView>(R.id.conversationLearningTipHolderTBtn)?.apply {
                this.setOnClickListener {
                    // Dismisses first so the dialog is gone before the conversation starts
                    // playing; the hand's looping animation goes with it.
                    this@ConversationQuickTipDialog.dismiss()
                    this@ConversationQuickTipDialog.onGotIt.invoke()
                }
            }
            // The !! throws if the dialog layout lacks either view, before any animation starts.
            val hand: View = this.findViewById(R.id.conversationLearningTipHolderTIvHand)!!
            val speaker: TextView =
                this.findViewById(R.id.conversationLearningTipHolderTVEnglish)!!
            animate(hand, speaker)
        }

    }

    private fun animate(hand: View, speaker: TextView) {
        // Keeps the animator from animateIconClick in the inherited animation field.
        animation = animateIconClick(hand, speaker)
    }

}
