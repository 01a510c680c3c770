/*
 * Moshi-mapped search hit holding a course's id, names, description, subscription status and
 * optionally its lessons.
 */
package com.norvofen.arabits.dashboard.model

import com.squareup.moshi.Json
import java.io.Serializable

data class GlobalLessonSearchResult(
    @Json(name = "_id")
    val id: String,
    @Json(name = "courseId")
    val courseId: String,
    @Json(name = "nameEn")
    val englishName: String?,
    @Json(name = "nameAr")
    val arabicName: String?,
    @Json(name = "description")
    val description: String,
    @Json(name = "lessons")
    var lessons: List<Lesson>? = null,

    @Json(name = "subscriptionStatus")
    val subscriptionStatus: SubscriptionStatus = SubscriptionStatus.Inactive,
) : Serializable {
    /**
     * Prefers englishName, then arabicName, then empty. For example, a null englishName with
     * arabicName present yields arabicName.
     */
    fun getDefaultName(): String = (englishName ?: arabicName) ?: ""
}
