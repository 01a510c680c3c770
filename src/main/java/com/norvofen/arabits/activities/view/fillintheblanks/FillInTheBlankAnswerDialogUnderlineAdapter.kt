/*
 * Binds each FillInTheBlanksMapper to its own item in the review dialog. The list is fixed when
 * the adapter is built, so showing different data needs a new adapter.
 */
package com.norvofen.arabits.activities.view.fillintheblanks

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.fillintheblanks.FillInTheBlanksMapper

/**
 * The answered sentence in the review dialog, one item per word, blanks underlined.
 */
class FillInTheBlankAnswerDialogUnderlineAdapter(
    private val data: List<FillInTheBlanksMapper>
) : RecyclerView.Adapter<SpaceUnderlineHolder>() {

    /**
     * Every item uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpaceUnderlineHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fill_in_the_blank_answered_dialog, parent, false)
        return SpaceUnderlineHolder(v)
    }

    override fun onBindViewHolder(holder: SpaceUnderlineHolder, position: Int) {
        // The holder decides how a word or a blank looks from its mapper.
        holder.bind(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
