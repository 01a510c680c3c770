/*
 * Moshi model for one question in the user's answer history, pairing the question's content, type,
 * options and skills with the user's answer IDs and grading results; each @Json maps a server key
 * onto a Kotlin name.
 */
package com.norvofen.arabits.activities.network.userprogress

import com.norvofen.arabits.activities.model.QuestionContent
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.dashboard.model.activity.ActivityType
import com.squareup.moshi.Json

/**
 * With a Kotlin-aware Moshi adapter, an absent answersStatus falls back to
 * AnswerStatus.unAnswered. The phoneme mappings and accuracy are nullable vars, so they may be
 * missing from the payload or set after parsing.
 */
data class QuestionAndAnswerResponseObject(
    @Json(name = "_id")
    val id: String,
    @Json(name = "qId")
    val questionID : String,
    @Json(name = "question")
    val questionContent : QuestionContent,
    @Json(name = "type")
    val questionType : ActivityType,
    @Json(name = "options")
    val options : List<QuestionOption>,
    @Json(name = "skills")
    val skills : List<String>?,
    @Json(name = "status")
    val status: Int,
    @Json(name = "answers")
    val answersIDs : List<String>,
    @Json(name = "answersStatus")
    val answerStatus: Int = AnswerStatus.unAnswered,
    @Json(name = "predictedPhonemeMapping")
    var predictedPhonemeMapping: String? = null,
    @Json(name = "actualPhonemeMapping")
    var actualPhonemeMapping: String? = null,
    @Json(name = "accuracy")
    var accuracy: Float? = null
)
