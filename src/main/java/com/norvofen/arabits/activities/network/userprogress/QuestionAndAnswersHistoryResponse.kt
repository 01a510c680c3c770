/*
 * Top-level wrapper around the history payload.
 */
package com.norvofen.arabits.activities.network.userprogress

data class QuestionAndAnswersHistoryResponse(
    val questions : List<QuestionAndAnswerResponseObject>
)
