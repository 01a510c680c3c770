/*
 * Supplies answer rows for a paragraph question to a RecyclerView and keeps at most one option
 * selected. Every row is bound with the adapter's own selection listener. That listener marks only
 * the tapped option as selected, binds the whole list again, and then passes the option on to the
 * caller's listener.
 */
package com.norvofen.arabits.activities.view.paragraphquestion

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.util.QuestionSoundsUtil

/**
 * answersType is the layout resource inflated for each row, such as LINES or BOXES.
 */
class ParagraphOptionAdapter(
    private val answersType: Int,
    private val soundUtils: QuestionSoundsUtil,
    private val onClickListener: (item: QuestionOption) -> Unit
) : RecyclerView.Adapter<AnswerViewHolder>() {

    private var options: ArrayList<QuestionOption> = ArrayList()

    companion object {
        const val LINES = R.layout.fragment_mcq_answer_list_item
        const val BOXES = R.layout.fragment_mcq_answer_list_item_big
    }

    fun updateOptions(newOptions: List<QuestionOption>) {
        // The adapter keeps its own list, and items are copied in, so later changes to the
        // caller's list do not reach it.
        options.clear()
        options.addAll(newOptions)
        notifyDataSetChanged()
    }

    private val answerSelectionListener: (QuestionOption) -> Unit = { selectedOption ->
        val newList: List<QuestionOption> = options.map {

            it.isSelected = it.id == selectedOption.id

            it
        }

        updateOptions(newList)

        onClickListener(selectedOption)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(answersType, parent, false)
        return AnswerViewHolder(view, soundUtils)
    }

    override fun getItemCount(): Int {
        return options.size
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        holder.bind(options[position], answerSelectionListener)
    }
}
