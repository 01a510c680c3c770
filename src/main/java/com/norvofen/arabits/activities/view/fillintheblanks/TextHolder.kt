/*
 * Row holder for a fill-in-the-blanks list: it looks up one text view once at construction and, on
 * each bind, shows the mapper's value in it.
 */
package com.norvofen.arabits.activities.view.fillintheblanks

import android.view.View
import android.widget.TextView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.fillintheblanks.FillInTheBlanksMapper

class TextHolder(rowView: View) : FillInTheBlankSpacesViewHolder(rowView) {
    private val itemFillINTheBlankTextFragmentTv: TextView =
        rowView.findViewById(R.id.itemFillINTheBlankTextFragmentTv)

    fun bind(fillInTheBlanksMapper: FillInTheBlanksMapper) {
        itemFillINTheBlankTextFragmentTv.text = fillInTheBlanksMapper.value
    }
}
