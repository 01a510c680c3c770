/*
 * Serializable heading and message pair whose heading falls back to a default when blank.
 */
package com.norvofen.arabits.activities.model

import java.io.Serializable

class LearningObjective(heading: String, val message: String) : Serializable {
    val heading: String = heading
        get() = if (field.isBlank()) "Learning Objective" else field
}
