/*
 * Shows QuestionOption rows through OptionHolder as a ListAdapter. A DiffUtil callback limits
 * rebinding to rows whose playing or shown state changed. The language flag is held outside the
 * items, and changing it rebinds every row.
 */
package com.norvofen.arabits.activities.view.paragraphlearning

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption

class ParagraphLearningAdapter(
    private val onSpeakerClicked: (position: Int) -> Unit,
    private val onPlaying: () -> Unit
) : ListAdapter<QuestionOption, OptionHolder>(ConversationItemDiffCallback()) {

    class ConversationItemDiffCallback : DiffUtil.ItemCallback<QuestionOption>() {
        /**
         * Rows are matched by text, so two options with equal text count as the same item.
         */
        override fun areItemsTheSame(oldItem: QuestionOption, newItem: QuestionOption) =
            oldItem.text == newItem.text

        /**
         * Only isPlaying and shouldShow are compared; a change to any other field alone does not
         * rebind a row.
         */
        override fun areContentsTheSame(oldItem: QuestionOption, newItem: QuestionOption) =
            oldItem.isPlaying == newItem.isPlaying && oldItem.shouldShow == newItem.shouldShow
    }

    private var isEnglish: Boolean = false

    fun setEnglish(isEnglish: Boolean) {
        this.isEnglish = isEnglish
        // A full refresh is used because the language affects every row and is not part of the
        // items' contents.
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OptionHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.fragment_paragraph_learning_option_item,
            parent,
            false
        )
    )

    /**
     * The position is captured at bind time and reported by the speaker tap.
     */
    override fun onBindViewHolder(holder: OptionHolder, position: Int) = holder.bind(getItem(position), onSpeakerClicked, isEnglish, position, onPlaying)

}
