/*
 * Dialog that shows the rearrange quick tip. Its views are looked up and animated in setListeners,
 * and the looping animation is stored in the inherited animation property.
 */
package com.norvofen.arabits.activities.view.rearrangewords

import android.content.Context
import android.view.View
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog

class RearrangeQuickTipDialog(context: Context) :
    BaseDialog(context, R.layout.dialog_rearrange_quick_tip) {
    private var finishButton: TextView? = null
    override var cancelable: Boolean = false


    override fun setListeners() {
            alert?.run {
                // finishButton is only assigned here, so setDismiss has an effect only if called
                // after this has run. Earlier calls find null and attach nothing.
                finishButton = findViewById(R.id.rearrangeTipHolderTBtn)
                val hand: View = findViewById(R.id.rearrangeTipHolderTIvHand)
                val tileOne: TextView = findViewById(R.id.rearrangeTile5)
                val tileTwo: TextView = findViewById(R.id.rearrangeTile2)
                animate(hand, tileOne, tileTwo)
            }
    }

    fun setDismiss(onGotItClicked: () -> Unit) {
        finishButton?.setOnClickListener {
            // Dismisses first, then runs the caller's callback.
            dismiss()
            onGotItClicked()
        }
    }

    /**
     * The hint animation loops until the dialog is dismissed, which cancels it.
     */
    private fun animate(hand: View, tileOne: TextView, tileTwo: TextView) {
        animation = animateRearrangeTilesIconClick(hand, tileOne, tileTwo)
    }
}
