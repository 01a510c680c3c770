package com.norvofen.arabits.activities.view.paragraphquestion

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog

class ParagraphQuestionDialog(context: Context) :
    BaseDialog(context, R.layout.dialog_paragraph_question_hint) {

    /**
     * Starts non-cancelable, so the dialog only closes through the close icon unless
     * setCancelable(true) is called.
     */
    private var cancelable = false
    var arabicParagraphTV: TextView? = null

    override fun getCancelable(): Boolean {
        return cancelable
    }

    /**
     * Has no effect until setListeners has run and bound the text view, because the view reference
     * starts as null.
     */
    fun setText(arabicParagraph: String) {
        arabicParagraphTV?.text = arabicParagraph
    }

    override fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }

    override fun setListeners() {
        val alertView = alert
        alertView?.let {
            val paragraphQuestionCloseIV =
                it.findViewById<ImageView>(R.id.paragraphQuestionCloseIV)
            arabicParagraphTV =
                it.findViewById<TextView>(R.id.paragraphQuestionHolderTV)

            paragraphQuestionCloseIV?.setOnClickListener {
                dismiss()
            }
        }
    }
}
