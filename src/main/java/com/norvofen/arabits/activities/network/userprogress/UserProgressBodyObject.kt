/*
 * Moshi-mapped progress body for one topic, keyed by "id" and "topicId". The score, total and
 * optional answer data are mutable, so they can be set after construction, and data may be null.
 */
package com.norvofen.arabits.activities.network.userprogress

import com.squareup.moshi.Json

data class UserProgressBodyObject(
    @Json(name = "id")
    val bitID: String,
    @Json(name = "topicId")
    val topicId: String,
    @Json(name = "topicStatus")
    val status: Int,
    @Json(name = "topicType")
    val type: ActivityType,
    @Json(name = "score")
    var score: Int,
    @Json(name = "total")
    var totalNoOfQuestions: Int,
    @Json(name = "data")
    var data: List<QuestionAndAnswersProgressBody>?
) {
    /**
     * On the wire these constants appear as lowercase "practice" and "test".
     */
    enum class ActivityType {
        @Json(name = "practice")
        Practice,
        @Json(name = "test")
        Test
    }


}
