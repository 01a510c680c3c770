/*
 * Dialog that shows a caller-supplied message with continue and cancel buttons, and reports the
 * continue choice through the listener.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog

class GuestLogoutDialog (
    val context: Context,
    val message : String ,
    val listener: (islogout: Boolean) -> Unit
    ): BaseDialog(context, R.layout.guest_logout) {

    override fun setListeners() {
        alert?.apply {
            val continueBtn = findViewById<Button>(R.id.guestLogOutContinueBTN)
            val cancelBtn = findViewById<Button>(R.id.guestLogOutCancelBTN)
            val logoutTextTV = findViewById<TextView>(R.id.guestLogOutTextBTN)
            logoutTextTV.text = message
            // The listener is only ever called with true. Cancelling dismisses without calling it,
            // so callers learn of a cancel only from the missing call.
            continueBtn.setOnClickListener{
                listener(true)
                this@GuestLogoutDialog.dismiss()
            }
            cancelBtn.setOnClickListener {
                this@GuestLogoutDialog.dismiss()
            }
        }
    }
}
