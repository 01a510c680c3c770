/*
 * Request body holding one question's chosen answers and whether they were correct, keyed by
 * ticket, topic, bit and question ids.
 */
package com.norvofen.arabits.activities.model

import com.squareup.moshi.Json

data class SubmitAnswer(
    @Json(name = "ticketId") val ticketId: String,
    @Json(name = "topicId") val topicId: String,
    @Json(name = "bitId") val bitId: String,
    @Json(name = "questionId") val questionId: String,
    @Json(name = "answers") val answers: List<Answer>,
    @Json(name = "isCorrect") val isCorrect: Boolean
)
