/*
 * Moshi-mapped chat line (JSON keys align, text_ar, text_en, assets) with mutable flags for
 * visibility, playback and shown English text.
 */
package com.norvofen.arabits.activities.model.conversation

import com.norvofen.arabits.activities.model.ActivityAsset
import com.squareup.moshi.Json

data class ConversationItem(
    @Json(name = "align")
    val alignment: String,
    @Json(name = "text_ar")
    val arabicText: String,
    @Json(name = "text_en")
    val englishText: String? = "",
    @Json(name = "assets")
    val assets: List<ActivityAsset>
) {
    var shouldShow: Boolean = false
    var isPlaying: Boolean = false
    var englishTextShowing = false

    fun isRightAligned(): Boolean = alignment.lowercase() == "right"

    fun toggleEnglishText() {
        // With null or blank English text the flag is forced false instead of flipping.
        englishTextShowing = if (!englishText.isNullOrBlank()) !englishTextShowing else false
    }
}
