/*
 * Shows the answer options in a RecyclerView, one AnswerViewHolder per option, each built with the
 * shared sound utility. The adapter's own options list is replaced wholesale by updateOptions and
 * bound by position.
 */
package com.norvofen.arabits.activities.view.conversationpractice

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.util.QuestionSoundsUtil

class ConversationPracticeOptionsAdapter(private val soundUtils: QuestionSoundsUtil) :
    RecyclerView.Adapter<AnswerViewHolder>() {

    private var options: ArrayList<QuestionOption> = arrayListOf()

    /**
     * Copies the given elements into the adapter's own list and redraws every row. Because
     * getOptionsList returns that same list, passing it back here would clear it before the copy
     * and leave the adapter empty.
     */
    fun updateOptions(newOptions: List<QuestionOption>) {
        options.clear()
        options.addAll(newOptions)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.fragment_conversation_practice_answer_list_item,
                parent,
                false
            )
        return AnswerViewHolder(view, soundUtils)
    }

    override fun getItemCount(): Int {
        return options.size
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        holder.bind(options[position])
    }

    fun getOptionsList(): List<QuestionOption> {
        return options
    }
}
