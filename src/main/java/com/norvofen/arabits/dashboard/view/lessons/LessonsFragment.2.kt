package com.norvofen.arabits.dashboard.view.lessons

import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.LessonType

/**
 * True only when every Learn lesson is completed and the first Assessment lesson is available; no
 * Assessment lesson gives false.
 */
fun List<Lesson>.assessmentAvailable(): Boolean {
    val all = this.allLearnLessonsAreCompleted()
    return if (all) {
        this
            .firstOrNull { it.type == LessonType.Assessment }
            ?.isAvailable
            ?: false
    } else false
}

private fun List<Lesson>.allLearnLessonsAreCompleted(): Boolean = !this.notAllLearnLessonsAreCompleted()

private fun List<Lesson>.notAllLearnLessonsAreCompleted(): Boolean {
    val learnLessons = this
        .filter { it.type == LessonType.Learn }

    // An empty list or one with no Learn lessons counts as all completed.
    return learnLessons.any { !it.isCompleted }
}
