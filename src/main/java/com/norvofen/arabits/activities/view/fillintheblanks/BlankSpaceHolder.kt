/*
 * Draws one blank slot in a fill-in-the-blanks sentence. A filled slot shows its chosen option's
 * text on the used background. Tapping it clears the slot, unmarks the option and hands the option
 * and slot position to the callback. An empty slot shows a single space on the unused background
 * and ignores taps.
 */
package com.norvofen.arabits.activities.view.fillintheblanks

import android.view.View
import android.widget.TextView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.fillintheblanks.FillInTheBlanksMapper

class BlankSpaceHolder(rowView: View) : FillInTheBlankSpacesViewHolder(rowView) {
    val itemFillInTheBlankSpacesFragmentTv: TextView =
        rowView.findViewById(R.id.itemFillInTheBlankSpacesFragmentTv)

    fun bind(
        fillInTheBlanksMapper: FillInTheBlanksMapper,
        replaceTapListener: (QuestionOption, Int) -> Unit,
        pos: Int
    ) {
        // isSelected decides the look; a selected slot may still lack an option, in which case the
        // previous text on the recycled view is left as is.
        if (fillInTheBlanksMapper.isSelected) {
            itemFillInTheBlankSpacesFragmentTv.background =
                itemFillInTheBlankSpacesFragmentTv.context.getDrawable(R.drawable.activity_dnd_placeholder_bg_used)
            if (fillInTheBlanksMapper.questionOption != null) {
                itemFillInTheBlankSpacesFragmentTv.text = fillInTheBlanksMapper.questionOption?.text
            }
            itemFillInTheBlankSpacesFragmentTv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    fillInTheBlanksMapper.isSelected = false
                    val questionOption = fillInTheBlanksMapper.questionOption
                    if (questionOption != null) {
                        questionOption.isSelected = false
                        replaceTapListener.invoke(questionOption, pos)
                        // The option is dropped only after the callback has run, so the listener
                        // still gets it. This click does not redraw the row; it keeps its old look
                        // until the adapter rebinds it.
                        fillInTheBlanksMapper.questionOption = null
                    }
                }
            })
        } else {
            itemFillInTheBlankSpacesFragmentTv.text = " "
            itemFillInTheBlankSpacesFragmentTv.background =
                itemFillInTheBlankSpacesFragmentTv.context.getDrawable(R.drawable.activity_dnd_placeholder_bg_unused)
            // Holders are recycled, so a listener left over from a filled slot must be removed or
            // it would fire on an empty one.
            itemFillInTheBlankSpacesFragmentTv.setOnClickListener(null)
        }
    }

}
