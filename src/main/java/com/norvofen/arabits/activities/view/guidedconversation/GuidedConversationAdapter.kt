/*
 * Shows a guided conversation as a list of message bubbles, choosing the right-aligned question
 * layout or the left-aligned answer layout for each item. getItemViewType returns a layout
 * resource id, onCreateViewHolder inflates that id and wraps it in the matching holder, and
 * onBindViewHolder casts the holder by the same id before binding the item. Play taps report the
 * adapter position to the caller, while text-toggle taps call toggleEnglishText on the item
 * itself. Updates go through ListAdapter's diffing with ConversationItemDiffCallback.
 */
package com.norvofen.arabits.activities.view.guidedconversation

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationItem
import com.squareup.picasso.Callback

/**
 * Guided Conversation Adapter with the following features:
 * - Different layouts for right (question) and left (answer) aligned items
 * - DiffUtil callbacks for efficient updates
 */
class GuidedConversationAdapter(
    private val imageErrorCallback: Callback,
    private val onPlaySelected: (Int) -> Unit,
) : ListAdapter<GuidedConversationItem, GuidedConversationViewHolder>(ConversationItemDiffCallback()) {

    companion object {
        /**
         * The layout resource id doubles as the view type, so the value returned by
         * getItemViewType can be passed straight to inflate.
         */
        private const val TYPE_QUESTION = R.layout.item_guided_conversation_learning

        private const val TYPE_ANSWER = R.layout.item_guided_conversation_learning_answers
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuidedConversationViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(viewType, parent, false)

        return when (viewType) {
            TYPE_QUESTION -> GuidedConversationRightViewHolder(view, imageErrorCallback)
            TYPE_ANSWER -> GuidedConversationLeftViewHolder(view, imageErrorCallback)
            else -> GuidedConversationLeftViewHolder(view, imageErrorCallback) // Default fallback
        }
    }

    override fun onBindViewHolder(holder: GuidedConversationViewHolder, position: Int) {
        val item = getItem(position)
        when (holder.itemViewType) {
            TYPE_QUESTION -> {
                (holder as GuidedConversationRightViewHolder).bind(item, {
                    onPlaySelected(position)
                },
                    {
                        item.toggleEnglishText()
                    })
            }
            TYPE_ANSWER -> {
                (holder as GuidedConversationLeftViewHolder).bind(item, {
                    onPlaySelected(position)
                },
                    {
                        item.toggleEnglishText()
                    })
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // Only the exact string "right" selects the question layout; any other alignment value
        // gets the answer layout.
        return if (item.alignment == "right") TYPE_QUESTION else TYPE_ANSWER
    }

    class ConversationItemDiffCallback : DiffUtil.ItemCallback<GuidedConversationItem>() {
        override fun areItemsTheSame(oldItem: GuidedConversationItem, newItem: GuidedConversationItem): Boolean =
            oldItem.arabicText == newItem.arabicText

        /**
         * A matched row is rebound only when isPlaying or shouldShow differ; changes to other
         * fields alone leave the old binding on screen.
         */
        override fun areContentsTheSame(oldItem: GuidedConversationItem, newItem: GuidedConversationItem): Boolean =
            oldItem.isPlaying == newItem.isPlaying && oldItem.shouldShow == newItem.shouldShow

    }
}
