package com.norvofen.arabits.activities.view.guidedconversation

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.guidedconversation.Options
import com.squareup.picasso.Callback

/**
 * Adapter for the answer options of a guided conversation:
 * - A single layout for every option
 * - DiffUtil callbacks for efficient updates
 */
class GuidedConversationAnswerAdapter(
    private val imageErrorCallback: Callback,
    private val onPlaySelected: (Int) -> Unit,
    private val onOptionSelected: (Options) -> Unit,
) : ListAdapter<Options, GuidedConversationAnswerViewHolder>(ConversationItemDiffCallback()) {

    /**
     * Every option uses the same layout, so the view type is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuidedConversationAnswerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_guided_conversation_answer_learning, parent, false)

        return GuidedConversationAnswerViewHolder(view, imageErrorCallback)
    }

    override fun onBindViewHolder(holder: GuidedConversationAnswerViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, position, onPlaySelected, onOptionSelected)
    }

    class ConversationItemDiffCallback : DiffUtil.ItemCallback<Options>() {
        /**
         * Options are matched by Arabic text; duplicate Arabic text makes DiffUtil treat them as
         * one item.
         */
        override fun areItemsTheSame(oldItem: Options, newItem: Options): Boolean =
            oldItem.text_ar == newItem.text_ar

        /**
         * Contents compare the audio, the English text and the playing state, so the speaker icon
         * is rebound when an option starts or stops playing.
         */
        override fun areContentsTheSame(oldItem: Options, newItem: Options): Boolean =
            oldItem.audioUri == newItem.audioUri && oldItem.text_en == newItem.text_en &&
                oldItem.isPlaying == newItem.isPlaying

    }
}
