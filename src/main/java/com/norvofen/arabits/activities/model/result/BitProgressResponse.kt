/*
 * Carries a topic's progress as Moshi reads it from JSON, mapping totalCompletedBits, skillMap and
 * wrongPercentage onto shorter property names; nextBitId and the mistake share may be absent.
 */
package com.norvofen.arabits.activities.model.result

import com.squareup.moshi.Json

data class BitProgressResponse(
    @Json(name = "topicId") val topicId: String,
    @Json(name = "score") val score: Int,
    @Json(name = "total") val total: Int,
    @Json(name = "status") val status: Int,
    @Json(name = "topicType") val topicType: String,
    @Json(name = "totalBits") val totalBits: Int,
    @Json(name = "totalCompletedBits") val completedBits: Int,
    @Json(name = "skillMap") val skills: List<Skill>,
    @Json(name = "nextBitId") val nextBitId: String? = null,
    @Json(name = "wrongPercentage") val mistakes: Double? = 0.0
) {
    fun hadManyMistakes(): Boolean {
        // A null share counts as 0.0; exactly 25 does not pass, 25.5 does.
        return (mistakes ?: 0.0) > 25
    }
}
