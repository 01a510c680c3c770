/*
 * Serializable, Moshi-mapped payload for one bit: its status code, parent topic, lesson and course
 * IDs, and the questions to present.
 */
package com.norvofen.arabits.activities.model

import com.squareup.moshi.Json
import java.io.Serializable

data class BitQuestionsResponseData(
        @Json(name = "id")
        var bitID: String,
        @Json(name = "status")
        val status: Int,
        @Json(name = "topicId")
        var topicID: String,
        @Json(name = "lessonId")
        val lessonID: String,
        @Json(name = "isMiniBit")
        val isMiniBit: Boolean = false,
        @Json(name = "courseId")
        val courseID: String,
        @Json(name = "topicType")
        val topicType: String,
        @Json(name = "questions")
        val questions: List<Question>
) : Serializable {

    /**
     * Named status codes jump from 2 to 9, so the values 3 to 8 have no name here.
     */
    companion object {
        const val STATUS_LOCKED = 0
        const val STATUS_NOT_STARTED = 1
        const val STATUS_IN_PROGRESS = 2
        const val STATUS_FAILED = 9
        const val STATUS_COMPLETED = 10
    }
}
