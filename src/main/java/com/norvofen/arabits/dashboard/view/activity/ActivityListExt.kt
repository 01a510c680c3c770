/*
 * Helpers that prepare topic lists for the adapter and read a topic's status and progress,
 * preferring its practice over its test.
 */
package com.norvofen.arabits.dashboard.view.activity

import com.norvofen.arabits.dashboard.model.LessonType
import com.norvofen.arabits.dashboard.model.activity.Test
import com.norvofen.arabits.dashboard.model.activity.Topic

fun List<Topic?>.formatListForRevision(): List<Topic?> =
    map { it?.apply { parentLessonType = LessonType.Revision } }

fun List<Topic>.formatListForAdapter(): List<Topic?> {
    // Position 0 holds null ahead of the topics, so [a, b] becomes [null, a, b] and an empty list
    // gives [null].
    val copy: MutableList<Topic?> = mutableListOf<Topic?>(null)
    copy.addAll(this)
    return copy
}

fun Topic.getStatus(): Int? = practice?.status ?: test?.status

fun Topic.getCompletedBits(): Int? = practice?.completedBits ?: test?.completedBits

fun Topic.isLocked() = (practice?.status ?: test?.status) == Test.STATUS_LOCKED

fun Topic.bitInProgress(): Any? {
    val practice = practice
    // Unlike the elvis reads above, a present practice wins even when its bitInProgress is null.
    return if (practice != null) practice.bitInProgress else test?.completedBits
}

fun Topic.isAnAttemptedAssessment() =
    test?.status == Test.STATUS_COMPLETED || test?.status == Test.STATUS_ALL_FAILED

// Breaks the text before " (" or after " -".
fun String.splitToTwoLines(): String {
    return when {
        contains(" (") -> this.replace(" (", "\n(")
        // The " (" check runs first, and each replace changes every occurrence, so "A - B" becomes
        // "A-\n B".
        contains(" -") -> this.replace(" -", "-\n")
        else -> this
    }
}
