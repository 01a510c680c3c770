/*
 * Serializable bundle of course, lesson, topic and bit identifiers, plus the lesson type and an
 * optional duration.
 */
package com.norvofen.arabits.dashboard.model

import com.norvofen.arabits.activities.model.LearningObjective
import java.io.Serializable

data class BitInfoBundle(
    val courseID: String,
    val lessonID: String,
    val topicID: String,
    var bitID: String,
    val isTest: Boolean,
    val type: LessonType,
    var duration: Int? = null,
) : Serializable {
    /**
     * These are body properties, so equals, hashCode, copy and toString ignore them.
     */
    var isLastAssessment = false
    var learningObjective: LearningObjective? = null
}
