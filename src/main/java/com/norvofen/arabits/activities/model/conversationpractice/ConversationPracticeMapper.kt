/*
 * Pairs a text value and URL with an alignment type and a mutable selection flag.
 */
package com.norvofen.arabits.activities.model.conversationpractice

data class ConversationPracticeMapper(
    var value: String,
    var url: String,
    val type: Type
) {

    var isSelected = false

    enum class Type {
        RightAligned,
        LeftAligned
    }
}
