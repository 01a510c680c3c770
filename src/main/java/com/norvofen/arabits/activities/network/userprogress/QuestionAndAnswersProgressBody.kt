/*
 * Request body that reports progress on one question, with the answers given as plain ID strings
 * plus a status.
 */
package com.norvofen.arabits.activities.network.userprogress

import com.squareup.moshi.Json

/**
 * Its keys match QuestionAndAnswerResponseObject, so a reported entry lines up with a fetched
 * history entry. The optional fields stay null unless they are set.
 */
data class QuestionAndAnswersProgressBody (
    @Json(name = "qId")
    val questionID: String,
    @Json(name = "answers")
    val answersGiven : List<String>,
    @Json(name = "status")
    val status: Int,
    @Json(name = "skills")
    val skills: List<String>?,
    @Json(name = "responseQuality")
    var responseQuality: Int? = null,
    @Json(name = "predictedPhonemeMapping")
    var predictedPhonemeMapping: String? = null,
    @Json(name = "actualPhonemeMapping")
    var actualPhonemeMapping: String? = null,
    @Json(name = "accuracy")
    var accuracy: Float? = null
)
