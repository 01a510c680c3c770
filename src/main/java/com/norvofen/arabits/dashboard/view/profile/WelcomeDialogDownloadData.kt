/*
 * Dialog asking whether to continue downloading data. Continue calls the listener with true and
 * then dismisses; the back icon only dismisses, so the listener is never called with false here.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.content.Context
import android.widget.Button
import android.widget.ImageView

import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog

class WelcomeDialogDownloadData(
    val context: Context,
    val listener: (cancel: Boolean) -> Unit
) : BaseDialog(context, R.layout.welcome_to_arabite_download_data) {
    override fun setListeners() {
        // Buttons are wired only when the base dialog's alert exists; otherwise neither click does
        // anything.
        alert?.let {
            val continueButton = it.findViewById<Button>(R.id.welcomeDialogContinueDownloadDataBTN)
            val backButton = it.findViewById<ImageView>(R.id.welcomeDialogDownloadDataCancel)

            continueButton.setOnClickListener {
                listener.invoke(true)
                dismiss()
            }

            backButton.setOnClickListener {
                dismiss()
            }
        }

    }
}
