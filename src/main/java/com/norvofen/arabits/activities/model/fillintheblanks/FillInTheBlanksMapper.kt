/*
 * Tags a string value as text, blank space or space, with mutable selection state and an optional
 * attached QuestionOption.
 */
package com.norvofen.arabits.activities.model.fillintheblanks

import com.norvofen.arabits.activities.model.QuestionOption

data class FillInTheBlanksMapper(
    var value: String,
    val type: Type
) {

    var isSelected = false

    var questionOption: QuestionOption? = null

    enum class Type {
        Text,
        BlankSpace,
        Space
    }
}
