/*
 * Request body that carries the user's full answers for one question, along with the whole
 * original Question.
 */
package com.norvofen.arabits.activities.network.userprogress

import com.norvofen.arabits.activities.model.Question
import com.squareup.moshi.Json

/**
 * Unlike its sibling models, it uses snake_case keys such as q_id and question_info.
 */
data class QuestionAndAnswersBody(
    @Json(name = "q_id")
    val id: String,
    @Json(name = "answers")
    val answersGiven : List<AnswersBody>,
    @Json(name = "question_info")
    val originalQuestion: Question,
    @Json(name = "skills")
    val skills: List<String>?,
    @Json(name = "responseQuality")
    var responseQuality: Int? = null
)
