/*
 * Confirmation dialog for deleting an account. The negative and close buttons only dismiss it,
 * while the positive button runs a caller-supplied action and then dismisses.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.content.Context
import android.view.View
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog

class DeleteAccountDialog (context: Context): BaseDialog(context, R.layout.delete_account_dialog){


    private var positiveBtn: TextView? = null
    override fun setListeners() {
        val negativeBtn = alert
            ?.findViewById<View>(R.id.customDialogNegativeBtn)
        positiveBtn = alert
            ?.findViewById(R.id.customDialogPositiveBtn)
        val closeBtn = alert
            ?.findViewById<View>(R.id.customDialogCloseBtn)


        negativeBtn?.setOnClickListener { dismiss() }
        closeBtn?.setOnClickListener { dismiss() }

    }

    /**
     * This has an effect only after setListeners has stored positiveBtn; while that is still null,
     * no handler is attached.
     */
    fun onPositiveClicked(onPositiveBtnClick : () -> Unit){
        positiveBtn?.setOnClickListener {
            onPositiveBtnClick.invoke()
            dismiss()
        }
    }

}
