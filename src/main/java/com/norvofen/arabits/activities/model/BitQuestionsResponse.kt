/*
 * Serializable wrapper pairing a ticket ID with the bit's question data.
 */
package com.norvofen.arabits.activities.model

import com.norvofen.arabits.dashboard.model.LessonType
import com.squareup.moshi.Json
import java.io.Serializable

data class BitQuestionsResponse(
        @Json(name = "ticketId")
        val ticketID: String,
        @Json(name = "data")
        val data: BitQuestionsResponseData) : Serializable {

        /**
         * These live outside the constructor, so equals, hashCode and copy ignore them and copy
         * resets them to defaults.
         */
        var isTest: Boolean= false
        var lessonType: LessonType = LessonType.Learn
}
