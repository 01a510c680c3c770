package com.norvofen.arabits.dashboard.view.lessons

import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.LessonType

/**
 * Drops the lessons the server marks as disabled (status -1).
 */
fun List<Lesson>.filterOutDisabled(): List<Lesson> = filter { it.status != Lesson.STATUS_DISABLED }

/**
 * Only the Assessment type counts; Learn and Revision lessons are not assessments.
 */
fun Lesson.isAssessment(): Boolean = type == LessonType.Assessment

/**
 * A test taken inside a Learn or Revision lesson, as opposed to a course Assessment lesson.
 */
fun Lesson.isLearnAssessment(): Boolean = !isAssessment()

/**
 * Locked is its own status, separate from the disabled status that filterOutDisabled drops.
 */
fun Lesson.isLocked(): Boolean = status == Lesson.STATUS_LOCKED
