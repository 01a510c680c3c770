package com.norvofen.arabits.activities.network.userprogress

/**
 * Plain Int codes, not an enum, so they serialize as numbers.
 */
object AnswerStatus {
    val UnAnswered = 0
    val Correct = 1
    val Wrong = 2
    val Timeout = 3
}
