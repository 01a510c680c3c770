/*
 * Keeps the questions seen so far in order, with a cursor for stepping back and forward. Questions
 * are added once per id, and moving the cursor never removes entries.
 */
package com.norvofen.arabits.activities.util

import com.norvofen.arabits.activities.model.Question

class NavigationHelper {

    private val questionStack: ArrayList<Question> = ArrayList()
    private var index = -1


    fun addQuestion(question: Question) {
        if (doesNotAlreadyExistsInStack(question.id)) {
            questionStack.add(question)
            index++
        }
    }

    private fun doesNotAlreadyExistsInStack(id: String) = questionStack.none { it.id == id }

    fun onBackPressed() {
        index = (index - 1).coerceAtLeast(0)
    }

    /**
     * True only when a later question lies past the cursor: with 3 stored, index 1 gives true and
     * index 2 gives false.
     */
    fun nextQuestionAnsweredInBackStack() = questionStack.size - 1 > index && index >= 0

    fun getNextQuestionFromBackStack(): Question {
        index++
        return questionStack[index]
    }

    fun questionAnswered(): Question {
        val question = questionStack[index]
        question.isAnswered = true
        return question
    }
}
