/*
 * Shows the subscription-expired dialog layout and calls dismiss when its close icon is tapped.
 */
package com.norvofen.arabits.base.view.energybar

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog

class SubscriptionExpiredDialog(val context: Context) : BaseDialog(context, R.layout.dialog_subscription_expired) {

    override fun setListeners() {
        // The click listener is bound only while alert is non-null.
        alert?.let { alert ->
            (alert.findViewById<View>(R.id.dialogSubscriptionExpiredCloseIV) as ImageView).setOnClickListener {
                dismiss()
            }
        }
    }
}
