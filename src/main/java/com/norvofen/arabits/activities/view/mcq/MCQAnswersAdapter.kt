/*
 * Holds the options of one question and keeps exactly one selected. Each row tap goes through an
 * internal listener, which marks only the tapped option as selected, rebinds the whole list and
 * then forwards the option to the caller. Every row is inflated from answersType, which is meant
 * to be BOXES or LINES.
 */
package com.norvofen.arabits.activities.view.mcq

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.util.QuestionSoundsUtil

class MCQAnswersAdapter (
    private val answersType: Int,
    private val soundUtils: QuestionSoundsUtil,
    private val  onClickListener: (QuestionOption) -> Unit
    ) : RecyclerView.Adapter<AnswerViewHolder>() {

    private var options = ArrayList<QuestionOption>()
    /**
     * The options are changed in place, but map builds a separate list, so clearing options in
     * updateOptions does not empty it. Example: tapping id 3 among ids 1, 2 and 3 leaves only 3
     * selected.
     */
    private val answerSelectionListener : (QuestionOption) -> Unit =  {
        val newList = options.map { item -> item.apply { isSelected = (item.id == it.id) } }
        updateOptions(newList)
        onClickListener(it)
    }

    fun updateOptions(newOptions: List<QuestionOption>) {
        options.clear()
        options.addAll(newOptions)
        // A full rebind is needed because one tap can change two rows, the old selection and the
        // new one.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(answersType, parent, false)
        return AnswerViewHolder(view, soundUtils)
    }

    override fun getItemCount(): Int = options.size

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        holder.bind(options[position], answerSelectionListener)
    }

    companion object {
        @JvmField
        val BOXES = R.layout.fragment_mcq_answer_list_item_big
        @JvmField
        val LINES = R.layout.fragment_mcq_answer_list_item
    }

}
