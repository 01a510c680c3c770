/*
 * Holds one test entry decoded by Moshi, with the same fields as Practice plus a test kind, a
 * second optional colour code and a duration. Its companion defines the integer codes that the
 * status field takes.
 */
package com.norvofen.arabits.dashboard.model.activity

import com.squareup.moshi.Json

import java.io.Serializable

data class Test(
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
    @Json(name = "colorCode")
    val colorCode: String,
    @Json(name = "thumbnailUrl")
    val thumbnailUrl: String,
    @Json(name = "status")
    val status: Int,
    @Json(name = "type")
    val testType: TestType,
    @Json(name = "color_code")
    val color_code: String? = null,
    val duration: Int? = null,
) {
    /**
     * Decoded from the lowercase strings final and practice in the type key.
     */
    enum class TestType : Serializable {
        @Json(name = "final")
        Final,

        @Json(name = "practice")
        Practice,
    }

    /**
     * The codes are not contiguous: failed is 9 and all-failed is 8, so a range check such as
     * status < 10 would also match failed tests.
     */
    companion object {
        const val STATUS_LOCKED = 0
        const val STATUS_NOT_STARTED = 1
        const val STATUS_IN_PROGRESS = 2
        const val STATUS_FAILED = 9
        const val STATUS_COMPLETED = 10
        const val STATUS_ALL_FAILED = 8
    }

}
