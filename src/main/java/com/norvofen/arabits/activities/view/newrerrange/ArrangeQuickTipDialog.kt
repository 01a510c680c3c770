package com.norvofen.arabits.activities.view.newrerrange

import android.content.Context
import android.view.View
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog

class ArrangeQuickTipDialog(context: Context) :
    BaseDialog(context, R.layout.dialog_arrange_quick_tip) {

    private var finishButton: TextView? = null

    /**
     * Starts false, so the tip cannot be dismissed by back or outside taps until
     * cancelable is set to true.
     */
    override var cancelable = false

    override fun setListeners() {
        // Does nothing while alert is null, and then finishButton stays null.
        this.alert?.let { alert ->
            this.finishButton =
                alert.findViewById(R.id.rearrangeTipHolderTBtn)
            val tipIcon =
                alert.findViewById<View>(R.id.rearrangeTipHolderTIvHand)
            val tile8 = alert.findViewById<TextView>(R.id.rearrangeTile8)
            val tile9 = alert.findViewById<TextView>(R.id.rearrangeTile9)
            animate(tipIcon, tile8, tile9)
        }
    }

    /**
     * Call after setListeners has found finishButton; before that the listener is never attached.
     * The dialog closes before the callback runs.
     */
    fun setDismiss(onGotItClicked: () -> Unit) {
        finishButton?.setOnClickListener {
            dismiss()
            onGotItClicked()
        }
    }

    // The hint loops until the dialog is dismissed, which cancels it.
    private fun animate(tipIcon: View, tile8: TextView, tile9: TextView) {
        animation = animateRearrangeTilesIconClick(tipIcon, tile8, tile9)
    }
}
