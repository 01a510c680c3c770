package com.norvofen.arabits.dashboard.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * The Json names bind the JSON keys directly to the fields; isEnabled, subscriptionStatus and
 * isPreviewEnabled fall back to their defaults when absent.
 */
data class Course(
    @field:Json(name = "_id")
    var id: String,
    @field:Json(name = "isEnabled")
    val isEnabled: Boolean = true,
    @field:Json(name = "courseStatus")
    val courseStatus: CourseStatus,
    @field:Json(name = "nameEn")
    val nameEn: String?,
    @field:Json(name = "nameAr")
    val nameAr: String?,
    @field:Json(name = "description")
    val description: String?,
    @field:Json(name = "thumbnailUrl")
    var thumbnail: String?,
    @field:Json(name = "subscriptionStatus")
    val subscriptionStatus: SubscriptionStatus = SubscriptionStatus.Inactive,
    @field:Json(name = "isPreviewEnabled")
    val isPreviewEnabled: Boolean = false
) : Serializable {
    /**
     * Moshi maps the JSON strings "-1", "0" and "1" to these constants; any other value has no
     * matching constant and fails to parse.
     */
    enum class CourseStatus {
        @Json(name = "-1")
        HIDE,

        @Json(name = "0")
        LOCKED,

        @Json(name = "1")
        ACTIVE

    }
}
