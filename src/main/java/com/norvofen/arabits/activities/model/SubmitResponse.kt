/*
 * Moshi-read result: correct and decrement flags plus an error string, none nullable.
 */
package com.norvofen.arabits.activities.model

import com.squareup.moshi.Json

data class SubmitResponse(
    @Json(name = "correct") val correct: Boolean,
    @Json(name = "decrement") val decrement: Boolean,
    @Json(name = "error") val error: String
)
