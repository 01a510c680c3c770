/*
 * Checks the lesson extension functions of the lessons view on lessons built only from a status
 * and a type: how a status maps to locked, available or completed, which lessons a list drops, and
 * when the assessment opens. Every lesson comes from one helper, so its enabled flag always
 * follows its status.
 */
package com.norvofen.arabits.dashboard

import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.LessonType
import com.norvofen.arabits.dashboard.view.lessons.assessmentAvailable
import com.norvofen.arabits.dashboard.view.lessons.filterOutDisabled
import com.norvofen.arabits.dashboard.view.lessons.isLearnAssessment
import com.norvofen.arabits.dashboard.view.lessons.isLocked
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the lesson list rests on: what a status allows, which lessons are listed, when the assessment opens. */
class LessonRulesTest {

    /**
     * isEnabled is derived from the status, so a test gives only the status and the two never
     * disagree.
     */
    private fun lesson(status: Int, type: LessonType = LessonType.Learn, id: String = "$type-$status") =
        Lesson(id, "name", "info", "", status, type, isEnabled = status != Lesson.STATUS_DISABLED, isPremium = false)

    @Test
    fun statusDecidesWhetherALessonIsLockedAvailableOrDone() {
        // status -> locked, available, completed
        val expected = mapOf(
            0 to Triple(true, false, false),
            1 to Triple(false, true, false),
            2 to Triple(false, true, false),
            8 to Triple(false, false, true),
            9 to Triple(false, false, true),
            10 to Triple(false, false, true)
        )
        expected.forEach { (status, states) ->
            val lesson = lesson(status)
            // The three flags are compared as one Triple, so a status that gives two states also
            // fails, and the message names the failing status.
            assertEquals("status $status", states, Triple(lesson.isLocked(), lesson.isAvailable(), lesson.isCompleted()))
        }
        assertFalse(lesson(1, LessonType.Assessment).isLearnAssessment())
        assertTrue(lesson(1, LessonType.Revision).isLearnAssessment())
    }

    @Test
    fun disabledLessonsAreLeftOutOfTheList() {
        val lessons = listOf(lesson(10), lesson(-1), lesson(0), lesson(1, LessonType.Assessment))
        // Only the lesson at status -1 is dropped. The locked lesson at 0 stays, and the order is
        // kept.
        assertEquals(listOf(lessons[0], lessons[2], lessons[3]), lessons.filterOutDisabled())
    }

    @Test
    fun theAssessmentOpensOnceEveryLearnLessonIsDone() {
        val assessment = lesson(1, LessonType.Assessment)
        // Learn lessons at 9 and 10 count as done, and a Revision lesson still at status 1 does
        // not hold the assessment back.
        assertTrue(listOf(lesson(10), lesson(9), lesson(1, LessonType.Revision), assessment).assessmentAvailable())
        assertFalse("a Learn lesson in progress", listOf(lesson(10), lesson(2), assessment).assessmentAvailable())
        assertFalse("a locked assessment", listOf(lesson(10), lesson(0, LessonType.Assessment)).assessmentAvailable())
        assertFalse("a passed assessment", listOf(lesson(10), lesson(10, LessonType.Assessment)).assessmentAvailable())
        assertFalse("no assessment", listOf(lesson(10)).assessmentAvailable())
    }
}
