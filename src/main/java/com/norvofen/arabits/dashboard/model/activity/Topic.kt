/*
 * Wraps one topic holding a practice or a test, plus a parentLessonType that starts as null and is
 * kept outside the constructor.
 */
package com.norvofen.arabits.dashboard.model.activity

import com.norvofen.arabits.dashboard.model.LessonType
import com.squareup.moshi.Json

data class Topic(
    @Json(name = "id")
    val id: String,
    @Json(name = "practice")
    val practice: Practice? = null,
    @Json(name = "test")
    val test: Test? = null
) {
    var parentLessonType: LessonType? = null
    fun isTest(): Boolean {
        return test != null
    }

    fun isRevision(): Boolean {
        return (parentLessonType == LessonType.Revision)
    }

    /**
     * Prefers the practice's bitId, then the test's, and returns an empty string if both are null.
     */
    fun getBitID(): String {
        return practice?.bitId ?: test?.bitId ?: ""
    }
}
