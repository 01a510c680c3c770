package com.norvofen.arabits.dashboard.view

import android.content.Context
import android.view.View
import com.norvofen.arabits.R
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.utils.BaseDialog

/**
 * Shown for a locked lesson: offers the subscription. The action given to onPositiveClicked runs
 * when the subscribe button is tapped, so it may be set after show().
 */
class PremiumContentDialog(
    val context: Context,
    val energyBarManger: EnergyBarManger,
) : BaseDialog(context, R.layout.dialog_premium_content) {

    /**
     * This is read when the button is tapped, not when it is set.
     */
    private var positiveAction: (() -> Unit)? = null

    fun onPositiveClicked(action: () -> Unit) {
        positiveAction = action
    }

    override fun setListeners() {
        alert?.findViewById<View>(R.id.premiumContentDialogCloseBtn)?.setOnClickListener {
            dismiss()
        }
        alert?.findViewById<View>(R.id.premiumContentDialogSubscribeBtn)?.setOnClickListener {
            // The dialog is dismissed before the action runs, so the action can open another
            // screen with the dialog already gone.
            dismiss()
            positiveAction?.invoke()
        }
    }
}
