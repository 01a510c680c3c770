/*
 * A ListAdapter for conversation rows that picks one of two layouts by whether each item is
 * visible yet. Only visible items are bound, and their callbacks either report the tapped position
 * to the owner or toggle the item's English text and redraw that row. Diffing matches items by
 * Arabic text and compares only the playing and visibility flags.
 */
package com.norvofen.arabits.activities.view.conversation

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.conversation.ConversationItem
import com.squareup.picasso.Callback

class ConversationAdapter(private val imageErrorCallback: Callback,
                          private val onPlaySelected: (position: Int) -> Unit) :
    ListAdapter<ConversationItem, ConversationViewHolder>(ConversationItemDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
        return ConversationViewHolder(
            LayoutInflater.from(parent.context).inflate(viewType, parent, false),
                imageErrorCallback
        )

    }

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        val item = getItem(position)

        // Hidden items get the blank layout and are not bound at all. The play lambda captures the
        // position at bind time.
        if (item.shouldShow) {
            holder.bind(item, { onPlaySelected(position) }, {
                item.toggleEnglishText()
                notifyItemChanged(position)
            })
        }
    }

    /**
     * The layout resource id doubles as the view type, which onCreateViewHolder passes straight to
     * inflate.
     */
    override fun getItemViewType(position: Int): Int =
        if (getItem(position).shouldShow) R.layout.item_conversation_learning
        else R.layout.item_conversation_learning_blank

    class ConversationItemDiffCallback : DiffUtil.ItemCallback<ConversationItem>() {
        override fun areItemsTheSame(oldItem: ConversationItem, newItem: ConversationItem) =
            oldItem.arabicText == newItem.arabicText

        /**
         * The English toggle is not compared here, so that change reaches the screen only through
         * the explicit notifyItemChanged in onBindViewHolder.
         */
        override fun areContentsTheSame(oldItem: ConversationItem, newItem: ConversationItem) =
            oldItem.isPlaying == newItem.isPlaying && oldItem.shouldShow == newItem.shouldShow
    }
}
