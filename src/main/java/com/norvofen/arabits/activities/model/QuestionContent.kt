/*
 * Moshi-read question body: text comes from JSON key "value"; assets has no default, so callers
 * must pass it.
 */
package com.norvofen.arabits.activities.model

import com.squareup.moshi.Json
import java.io.Serializable

data class QuestionContent(
        @Json(name = "value")val questionText: String? = "",
        @Json(name = "description") val description: String? = "",
        @Json(name = "assets") val assets: List<ActivityAsset>?
): Serializable
