/*
 * Decides pass or fail: a score of 67 or more passes.
 */
package com.norvofen.arabits.activities.util

object PronunciationScoreCalculator {
    private const val passingThreshold = 67.0
    fun isPassed(score: Float): Boolean {
        return score >= passingThreshold
    }
}
