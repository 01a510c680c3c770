package com.norvofen.arabits.activities

import android.content.Context
import android.view.View
import android.widget.TextView

import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog

class FinalTestDialog(
    val context: Context,
    val onPositiveBtnClick: (() -> Unit),
) : BaseDialog(context, R.layout.dialog_final_test) {


    override fun setListeners() {
        // Both lookups are null-safe; with no alert or missing view ids the buttons keep no
        // listener.
        val btnView = alert?.findViewById<TextView>(R.id.finalDialogBtn)
        val closeBtn = alert?.findViewById<View>(R.id.finalDialogCloseBtn)
        /*get the close button and replace the onClickListener
        with a listener onClick that dismisses the dialog*/
        closeBtn?.setOnClickListener {
            dismiss()
        }
        // The second listener replaces the one set just above, so a tap dismisses once, not twice.
        closeBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }

        })


        /*get the positive button and replace the onClickListener
        with a listener onClick that calls onPositiveBtnClick
        and dismisses the dialog*/


        btnView?.setOnClickListener {
            // The callback runs before dismiss, so it fires while the dialog is still showing.
            onPositiveBtnClick()
            dismiss()
        }


    }
}
