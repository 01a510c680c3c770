package com.norvofen.arabits.dashboard

import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.LessonType

/**
 * Returns an empty string when the list is null or has no assessment, so callers never see null.
 */
private fun List<Lesson>?.getLastAssessmentID(): String {
    return getLastAssessment()?.id ?: ""
}

private fun List<Lesson>?.getLastAssessment(): Lesson? {
    // Picks the last assessment in list order, not the most recent by any date.
    return this?.lastOrNull { it.type == LessonType.Assessment }
}
