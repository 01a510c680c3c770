/*
 * Lays out a sentence as one row per FillInTheBlanksMapper. Blank slots use BlankSpaceHolder,
 * while text and space pieces use TextHolder. The layout id returned by getItemViewType is
 * inflated in onCreateViewHolder and checked again in onBindViewHolder before casting the holder,
 * so all three must agree. The list is kept by reference and getOptionsList returns it unchanged,
 * so callers see any changes holders make to its entries.
 */
package com.norvofen.arabits.activities.view.fillintheblanks

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.fillintheblanks.FillInTheBlanksMapper

class FillInTheBlankSpacesAdapter(
    private val data: List<FillInTheBlanksMapper>,
    private val replaceTapListener: (QuestionOption, Int) -> Unit,
) : RecyclerView.Adapter<FillInTheBlankSpacesViewHolder>() {
    /**
     * Number of blank slots, counted once at construction; for example, Text, BlankSpace, Space,
     * BlankSpace gives 2.
     */
    private var blankSpaces = 0

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FillInTheBlankSpacesViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.item_fillintheblank_spaces_words -> BlankSpaceHolder(v)
            R.layout.item_fillintheblank_text_words -> TextHolder(v)
            else -> {
                // Any unknown view type falls back to a blank-slot holder.
                BlankSpaceHolder(v)
            }
        }
    }

    // The layout resource id doubles as the view type
    override fun getItemViewType(position: Int) =
        when (data[position].type) {
            FillInTheBlanksMapper.Type.Text, FillInTheBlanksMapper.Type.Space -> R.layout.item_fillintheblank_text_words
            FillInTheBlanksMapper.Type.BlankSpace -> R.layout.item_fillintheblank_spaces_words
        }

    init {
        blankSpaces = data.count { it.type == FillInTheBlanksMapper.Type.BlankSpace }
    }

    override fun onBindViewHolder(holder: FillInTheBlankSpacesViewHolder, position: Int) {
        val itemData = data[position]
        when (holder.itemViewType) {
            R.layout.item_fillintheblank_spaces_words -> {
                (holder as BlankSpaceHolder).run {
                    // The row position is kept as the tag, so the view can be matched back to its
                    // entry.
                    itemFillInTheBlankSpacesFragmentTv.tag = position
                    bind(itemData, replaceTapListener, position)
                }
            }
            R.layout.item_fillintheblank_text_words -> {
                (holder as TextHolder).bind(itemData)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun getOptionsList(): List<FillInTheBlanksMapper> {
        return data
    }
}
