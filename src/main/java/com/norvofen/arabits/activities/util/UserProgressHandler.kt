/*
 * Remembers one earlier progress body through saveProgress and merges it into a later one in
 * getTotalProgress, until clearProgress resets it. Building the body is delegated to
 * answersTracker, which must be assigned before getUserProgressBody is called.
 */
package com.norvofen.arabits.activities.util

import android.util.Log
import com.norvofen.arabits.activities.network.userprogress.QuestionAndAnswersProgressBody
import com.norvofen.arabits.activities.network.userprogress.UserProgressBodyObject
import kotlin.math.max

class UserProgressHandler {
    private var savedScore = 0
    private var totalQuestions = 0
    private var savedQnA = emptyList<QuestionAndAnswersProgressBody>()

    lateinit var answersTracker : AnswersTracker

    fun getUserProgressBody(bitID: String, topicID: String, isTest: Boolean) =
            answersTracker.getUserProgressBody(bitID, topicID, isTest)

    fun getTotalProgress(userProgress: UserProgressBodyObject): UserProgressBodyObject {
        val newScore = userProgress.score + savedScore
        // Scores add, while the question count takes the larger value: saved 3 of 10 plus new 4 of
        // 8 gives 7 of 10.
        val newTotalQuestion = max(userProgress.totalNoOfQuestions, totalQuestions)

        logIt("New score: $newScore, savedScore: $savedScore, totalQuestions: $totalQuestions")

        // New answers come first, then saved ones; the passed object itself is changed and
        // returned.
        val mergedQnA = (userProgress.data ?: emptyList()) + savedQnA

        userProgress.score = newScore
        userProgress.totalNoOfQuestions = newTotalQuestion
        userProgress.data = mergedQnA

        return userProgress
    }

    fun saveProgress(userProgress: UserProgressBodyObject) {
        // Replaces, rather than adds to, any earlier saved values.
        totalQuestions = userProgress.totalNoOfQuestions
        savedScore = userProgress.score
        savedQnA = userProgress.data ?: emptyList()
        logIt("SAVING: totalQuestions: $totalQuestions, savedScore: $savedScore, savedQnA: ${savedQnA.size}")
    }

    private fun logIt(message: String){
        Log.d("UserProgressHandler", message)
    }

    fun clearProgress() {
        savedScore = 0
        totalQuestions = 0
        savedQnA = emptyList()
    }

}
