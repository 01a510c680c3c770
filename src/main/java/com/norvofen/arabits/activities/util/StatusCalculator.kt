/*
 * Decides whether a finished activity counts as completed or failed, and whether it is reported as
 * a test or a practice.
 */
package com.norvofen.arabits.activities.util

import com.norvofen.arabits.activities.model.BitQuestionsResponseData
import com.norvofen.arabits.activities.network.userprogress.UserProgressBodyObject

object StatusCalculator {

    private const val passingScore = 0.6f

    fun getStatus(test: Boolean, score: Int, answersSize: Int): Int {
        return if (test) calculate(score, answersSize) else BitQuestionsResponseData.STATUS_COMPLETED
    }

    private fun calculate(score: Int, totalQuestions: Int): Int {
        // Tests pass at 60%: 6 of 10 gives 0.6 and completes, while 5 of 10 fails; with 0
        // questions, a score of 0 gives NaN and fails.
        return if (score.toFloat() / totalQuestions >= passingScore) BitQuestionsResponseData.STATUS_COMPLETED else BitQuestionsResponseData.STATUS_FAILED
    }

    fun getType(test: Boolean) =
        if (test) UserProgressBodyObject.ActivityType.Test else
            UserProgressBodyObject.ActivityType.Practice
}
