/*
 * Holds one lesson decoded with Moshi from JSON field names, with numeric status codes that the
 * two helpers turn into completed and available checks.
 */
package com.norvofen.arabits.dashboard.model

import com.squareup.moshi.Json
import java.io.Serializable

data class Lesson(
    @Json(name = "_id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "info") val subText: String,
    @Json(name = "description") val description: String,
    @Json(name = "status") var status: Int,
    @Json(name = "type") var type: LessonType,
    @Json(name = "subscriptionStatus") var subscriptionStatus: SubscriptionStatus = SubscriptionStatus.Inactive,
    @Json(name = "isEnabled") var isEnabled: Boolean,
    @Json(name = "isPremium") var isPremium: Boolean
) : Serializable {

    /**
     * Declared outside the constructor, so equals, hashCode, toString and copy ignore it.
     */
    var course: Course? = null

    fun isCompleted(): Boolean {
        // Codes 8, 9 and 10 all count as completed, so status 9 gives true.
        return status >= STATUS_ALL_FAILED
    }

    fun isAvailable(): Boolean {
        // True only for a non-locked status below 8: status 2 gives true, while 0 or 10 give
        // false.
        return status != STATUS_LOCKED && !isCompleted()
    }

    companion object {
        const val STATUS_DISABLED = -1
        const val STATUS_LOCKED = 0
        const val STATUS_NOT_STARTED = 1
        const val STATUS_IN_PROGRESS = 2
        const val STATUS_ALL_FAILED = 8
        const val STATUS_FAILED = 9
        const val STATUS_COMPLETED = 10
    }

}
