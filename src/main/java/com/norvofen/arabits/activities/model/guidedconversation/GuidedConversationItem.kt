/*
 * Same display-state chat line as ConversationItem, but with no Moshi key annotations and with
 * optional segments defaulting to null.
 */
package com.norvofen.arabits.activities.model.guidedconversation

import com.norvofen.arabits.activities.model.ActivityAsset

data class GuidedConversationItem(
    val alignment: String,
    val arabicText: String,
    val englishText: String? = "",
    val assets: List<ActivityAsset>,
    val segments: List<Segments>? = null
) {
    var shouldShow: Boolean = false
    var isPlaying: Boolean = false
    var englishTextShowing = false

    fun isRightAligned(): Boolean = alignment.lowercase() == "right"

    fun toggleEnglishText() {
        // Null or blank English text keeps the flag false rather than flipping it.
        englishTextShowing = if (!englishText.isNullOrBlank()) !englishTextShowing else false
    }
}
