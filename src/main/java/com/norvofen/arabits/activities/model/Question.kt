/*
 * Moshi-mapped question with its content, type and options, plus mutable answer-tracking fields
 * set after parsing; responseQuality stays null until setResponseQuality runs.
 */
package com.norvofen.arabits.activities.model

import com.norvofen.arabits.activities.network.userprogress.AnswerStatus
import com.norvofen.arabits.dashboard.model.activity.ActivityType
import com.squareup.moshi.Json
import java.io.Serializable

data class Question(
    @Json(name = "_id") val id: String,
    @Json(name = "qId") val qID: String,
    @Json(name = "question") val questionContent: QuestionContent,
    @Json(name = "sttUrl") val sttUrl: String? = null,
    @Json(name = "type") val questionType: ActivityType,
    @Json(name = "options") var options: List<QuestionOption>,
    @Json(name = "skills") val skills: List<String>?,
    @Json(name = "dependentQuestions") val dependentQuestions: List<String>? = null,
    var isTest: Boolean = false,
    var questionNumber: String? = ""
) : Serializable {
    var responseQuality: Int? = null
    var isAnswered: Boolean = false
    var isAnsweredCorrectly: Boolean = false
    var answerStatus: Int = AnswerStatus.unAnswered

    /**
     * Maps correctness and whether the audio was heard to a 0–5 score: correct without audio gives
     * 5, correct with audio 4, wrong with audio 1, wrong without audio 0.
     */
    fun setResponseQuality(correct: Boolean, didListenToAudio: Boolean) {
        responseQuality = when {
            didListenToAudio && correct -> 4
            didListenToAudio && !correct -> 1
            !didListenToAudio && correct -> 5

            else -> 0
        }
    }
}
