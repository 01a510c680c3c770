/*
 * A ListAdapter of recognised speech segments. submitList hands it a new list, and DiffUtil works
 * out which rows to add, remove or rebind. Each row is drawn by GuidedSTTAnswerViewHolder from its
 * Segments object.
 */
package com.norvofen.arabits.activities.view.guidedconversation

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.guidedconversation.Segments

/**
 * Shows the recognised words of the learner's answer, each in the colour the server gave it.
 */
class GuidedSTTAnswerAdapter : ListAdapter<Segments, GuidedSTTAnswerViewHolder>(SegmentsDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuidedSTTAnswerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_guided_conversation_stt_answer, parent, false)
        return GuidedSTTAnswerViewHolder(view)
    }

    override fun onBindViewHolder(holder: GuidedSTTAnswerViewHolder, position: Int) {
        // getItem reads from the list last submitted to the ListAdapter.
        holder.bind(getItem(position))
    }

    class SegmentsDiffCallback : DiffUtil.ItemCallback<Segments>() {
        /**
         * Items count as the same only when they are the same instance. A freshly parsed list of
         * equal segments is therefore treated as all rows removed and inserted again.
         */
        override fun areItemsTheSame(oldItem: Segments, newItem: Segments): Boolean = oldItem === newItem

        /**
         * This is only asked about pairs that passed the identity check above, so it compares with
         * equals.
         */
        override fun areContentsTheSame(oldItem: Segments, newItem: Segments): Boolean = oldItem == newItem
    }
}
