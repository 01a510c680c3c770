/*
 * Renders one item of a fill-in-the-blanks sentence in a TextView. Blank items get an underline in
 * a fixed colour across their whole text, while text and space items are shown as plain strings.
 */
package com.norvofen.arabits.activities.view.fillintheblanks

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.fillintheblanks.FillInTheBlanksMapper
import com.norvofen.arabits.activities.util.ColorUnderlineSpan

class SpaceUnderlineHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {

    private val itemFillInTheBlankAnsweredDialogQuestionTextTV : TextView = rowView.findViewById(R.id.itemFillInTheBlankAnsweredDialogQuestionTextTV)

    fun bind(fillInTheBlanksMapper: FillInTheBlanksMapper) {
        if (fillInTheBlanksMapper.type == FillInTheBlanksMapper.Type.BlankSpace) {
            val spannableString = SpannableString(fillInTheBlanksMapper.value)
            // The span runs from 0 to the value's length, so the whole value is underlined;
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either
            // end.
            spannableString.setSpan(
                ColorUnderlineSpan(
                    Color.parseColor("#33E57E"),
                    0,
                    fillInTheBlanksMapper.value.length
                ),
                0,
                fillInTheBlanksMapper.value.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            itemFillInTheBlankAnsweredDialogQuestionTextTV.text = spannableString
        }else{
            itemFillInTheBlankAnsweredDialogQuestionTextTV.text = fillInTheBlanksMapper.value
        }
    }
}
