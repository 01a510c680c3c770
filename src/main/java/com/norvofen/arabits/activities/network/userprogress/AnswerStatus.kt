/*
 * Integer codes for answer states: unanswered, correct, wrong, timeout.
 */
package com.norvofen.arabits.activities.network.userprogress

object AnswerStatus {
    val unAnswered = 0
    val correct = 1
    val wrong = 2
    val timeout = 3
}
