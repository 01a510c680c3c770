/*
 * Moshi-mapped course record with every JSON key named explicitly. Kotlin defaults cover
 * isEnabled, subscriptionStatus and isPreviewEnabled when they are not supplied.
 */
package com.norvofen.arabits.dashboard.model

import com.squareup.moshi.Json
import java.io.Serializable

data class Course(
    @Json(name = "_id")
    var id: String,
    @Json(name = "isEnabled")
    val isEnabled: Boolean = true,
    @Json(name = "courseStatus")
    val courseStatus: CourseStatus,
    @Json(name = "nameEn")
    val nameEn: String?,
    @Json(name = "nameAr")
    val nameAr: String?,
    @Json(name = "description")
    val description: String?,
    @Json(name = "thumbnailUrl")
    var thumbnail: String?,
    @Json(name = "subscriptionStatus")
    val subscriptionStatus: SubscriptionStatus = SubscriptionStatus.Inactive,
    @Json(name = "isPreviewEnabled")
    val isPreviewEnabled: Boolean = false
) : Serializable {
    enum class CourseStatus {
        @Json(name = "-1")
        HIDE,

        @Json(name = "0")
        LOCKED,

        @Json(name = "1")
        ACTIVE

    }
}
