package com.norvofen.arabits.activities

import android.content.Context
import android.view.View
import android.widget.TextView

import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog

class PracticeTestDialog(
    val context: Context,
    private val title: String? = null,
    private val message: String? = null,
    val onPositiveBtnClick: (() -> Unit),
) : BaseDialog(context, R.layout.dialog_practice) {

    /**
     * Title and message are both optional, so either heading may keep its layout default.
     */
    override fun setTexts() {
        setText(title, R.id.practiceDialogHeading)
        setText(message, R.id.practiceDialogMessage)
    }

    override fun setListeners() {
        val btnView = alert?.findViewById<TextView>(R.id.practiceDialogBtn)
        val closeBtn = alert?.findViewById<View>(R.id.practiceDialogCloseBtn)
        /*get the close button and replace the onClickListener
        with a listener onClick that dismisses the dialog*/
        closeBtn?.setOnClickListener {
            dismiss()
        }
        // This listener replaces the lambda set above; a view holds only one click listener.
        closeBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }

        })


        /*get the positive button and replace the onClickListener
        with a listener onClick that calls onPositiveBtnClick
        and dismisses the dialog*/


        btnView?.setOnClickListener {
            // The callback runs first, then the dialog is dismissed.
            onPositiveBtnClick()
            dismiss()
        }


    }

    private fun setText(text: String?, tvID: Int) {
        // A null title or message leaves the layout's own text in place instead of clearing it.
        text?.let {
            alert?.findViewById<TextView>(tvID)?.text = text
        }
    }
}
