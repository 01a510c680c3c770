/*
 * Holds one practice entry decoded by Moshi, with progress given as completed bits out of total
 * bits, and an activity type that falls back to Unknown.
 */
package com.norvofen.arabits.dashboard.model.activity

import com.squareup.moshi.Json

/**
 * The key totalCompletedBits feeds completedBits and activity_type feeds activityType; that type
 * is nullable, so callers must handle both null and Unknown.
 */
data class Practice(
    @Json(name = "name")
    val name: String,
    @Json(name = "info")
    val info: String,
    @Json(name = "objectiveHeading")
    val objectiveHeading: String,
    @Json(name = "objective")
    val objective: String,
    @Json(name = "totalBits")
    val totalBits: Int,
    @Json(name = "totalCompletedBits")
    val completedBits: Int,
    @Json(name = "bitId")
    val bitId: String,
    @Json(name = "thumbnailUrl")
    val thumbnailUrl: String,
    @Json(name = "colorCode")
    val colorCode: String,
    @Json(name = "status")
    val status: Int,
    @Json(name = "bitInProgress")
    val bitInProgress: Boolean,
    @Json(name = "activity_type")
    val activityType: ActivityType? = ActivityType.Unknown
)
