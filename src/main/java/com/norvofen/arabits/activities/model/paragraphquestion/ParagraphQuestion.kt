/*
 * Holds one paragraph of text, which Moshi reads from the JSON key "paragraph".
 */
package com.norvofen.arabits.activities.model.paragraphquestion

import com.squareup.moshi.Json

data class ParagraphQuestion(
    @Json(name = "paragraph") val paragraph: String
)
