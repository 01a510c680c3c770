/*
 * Moshi-mapped summary of one activity result. JSON "activityType" fills type, "type" fills
 * testType, "total" fills totalNoOfQuestions and "skillMap" fills skills, so property names differ
 * from their wire keys.
 */
package com.norvofen.arabits.activities.network.userprogress

import com.norvofen.arabits.activities.model.result.Skill
import com.norvofen.arabits.dashboard.model.activity.Test
import com.squareup.moshi.Json

data class ResultsSummary(
    @Json(name = "activityId")
    val activityId: String,
    @Json(name = "activityType")
    val type: UserProgressBodyObject.ActivityType,
    @Json(name = "score")
    val score: Int,
    @Json(name = "total")
    val totalNoOfQuestions: Int,
    @Json(name = "skillMap")
    val skills: List<Skill>,
    @Json(name = "type")
    val testType: Test.TestType

)
