package com.norvofen.arabits.activities.network.writing

import com.squareup.moshi.Json

/**
 * Whether the handwriting matched the text it was checked against.
 */
data class WritingPrediction(
    @Json(name = "correct") val correct: Boolean
)
