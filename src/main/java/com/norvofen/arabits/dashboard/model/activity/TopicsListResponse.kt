/*
 * Moshi-mapped body of a lesson's topics request, pairing the lesson's id, name, description and
 * type with its topics; type stays reassignable after parsing.
 */
package com.norvofen.arabits.dashboard.model.activity

import com.norvofen.arabits.dashboard.model.LessonType
import com.squareup.moshi.Json

data class TopicsListResponse(
    @Json(name = "_id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "description") val description: String,
    @Json(name = "type") var type: LessonType,
    @Json(name = "topics") val topics: List<Topic>
)
