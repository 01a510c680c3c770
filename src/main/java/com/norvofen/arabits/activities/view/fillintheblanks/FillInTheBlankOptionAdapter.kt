/*
 * Lists the candidate answer words as tappable chips, using the rearrange-words layout and
 * MyViewHolder. An option already marked selected is shown highlighted and ignores taps. Tapping
 * any other option stores its own list position in fromBlankId and passes the option to the
 * callback.
 */
package com.norvofen.arabits.activities.view.fillintheblanks

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption

class FillInTheBlankOptionAdapter(
    private val data: List<QuestionOption>,
    private val replaceTapListener: (QuestionOption) -> Unit,
) : RecyclerView.Adapter<MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rearrange_words, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.itemRearrangeWordFragmentTv.text = data[position].text
        // The option itself is kept as the tag, so it can be read back from the view.
        holder.itemRearrangeWordFragmentTv.tag = data[position]
        if (data[position].isSelected) {
            // The listener must be removed because this holder may have been recycled from an
            // unselected row that still has one.
            holder.itemRearrangeWordFragmentTv.setOnClickListener(null)
            holder.itemRearrangeWordFragmentTv.background =
                holder.itemRearrangeWordFragmentTv.context
                    .getDrawable(R.drawable.activity_dnd_placeholder_bg_highlighted)
        } else {
            holder.itemRearrangeWordFragmentTv.setOnClickListener {
                // The value stored is this option's index in the options list, not the index of a
                // blank slot.
                data[position].fromBlankId = position
                replaceTapListener.invoke(data[position])
            }
            holder.itemRearrangeWordFragmentTv.background =
                holder.itemRearrangeWordFragmentTv.context.getDrawable(R.drawable.bg_rearrange_word)
        }
    }


    override fun getItemCount(): Int {
        return data.size
    }
}
