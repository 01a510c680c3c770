/*
 * These extensions check that a response holds the minimum data needed: non-empty lists whose
 * first entry has answers, and for a summary only that it is non-null.
 */
package com.norvofen.arabits.activities.util

import com.norvofen.arabits.activities.model.BitQuestionsResponse
import com.norvofen.arabits.activities.network.userprogress.QuestionAndAnswersBody
import com.norvofen.arabits.activities.network.userprogress.QuestionAndAnswersHistoryResponse
import com.norvofen.arabits.activities.network.userprogress.ResultsSummary

fun BitQuestionsResponse.isValidActivity() =
    this.ticketID.isNotBlank() && this.data.questions.isNotEmpty()

fun QuestionAndAnswersHistoryResponse.isValid() =
    questions.isNotEmpty() &&
            questions.first().answersIDs.isNotEmpty()


/**
 * Only the first entry is inspected; later entries may have empty answers.
 */
fun List<QuestionAndAnswersBody>.isValid() =
    isNotEmpty() && first().answersGiven.isNotEmpty() && first().originalQuestion != null

fun ResultsSummary?.isValid() = this != null
