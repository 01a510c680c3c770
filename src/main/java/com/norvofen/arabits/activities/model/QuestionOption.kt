package com.norvofen.arabits.activities.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Only id is required, and selection, highlight and playback state live in mutable fields beside
 * the parsed data.
 */
data class QuestionOption(
        @Json(name = "id") val id: String,
        @Json(name = "value") val text: String? = "",
        @Json(name = "description") val description: String? = "",
        @Json(name = "is_correct") var isCorrect: Boolean = false,
        @Json(name = "assets") val assets: List<ActivityAsset>?,
        @Json(name = "order_id") var orderId: Int?
): Serializable {

    /**
     * Properties in the class body stay out of equals, hashCode and toString, so two options with
     * the same JSON compare equal whatever their UI state.
     */
    var blankId: String? = null
    @Json(name = "diacritized_value")
    var diacritizedValue: String? = null

    var payload: Any? = null

    // determines whether view should be selected or no
    var isSelected: Boolean = false

    // determines whether view should be highlighted as correct or wrong
    var isMatchedCorrectly: Boolean = false

    var isBlankToBlank: Boolean = false
    /**
     * Negative one marks no blank on either side of a blank-to-blank move.
     */
    var fromBlankId: Int = -1
    var toBlankId: Int = -1

    // option text used for pronunciation, falling back to the plain option text
    val pronunciationText: String
      get() = diacritizedValue ?: text.orEmpty()
    // whether option is currently playing its audio
    var isPlaying: Boolean = false

    var shouldShow: Boolean = false

    var isMainAudioNotPlaying: Boolean = false
}
