/*
 * A hint dialog that shows an Arabic paragraph with a close icon. setListeners finds the paragraph
 * view and the close icon in the alert. Until that runs, arabicParagraphTV is null and setText
 * does nothing.
 */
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
     * cancelable is set to true.
     */
    override var cancelable = false
    var arabicParagraphTV: TextView? = null

    fun setText(arabicParagraph: String) {
        arabicParagraphTV?.text = arabicParagraph
    }

    override fun setListeners() {
        alert?.let {
            val paragraphQuestionCloseIV =
                it.findViewById<ImageView>(R.id.paragraphQuestionCloseIV)
            arabicParagraphTV =
                it.findViewById<TextView>(R.id.paragraphQuestionHolderTV)

            // The close icon is how the user leaves the dialog while cancelable stays false.
            paragraphQuestionCloseIV?.setOnClickListener {
                dismiss()
            }
        }
    }
}
