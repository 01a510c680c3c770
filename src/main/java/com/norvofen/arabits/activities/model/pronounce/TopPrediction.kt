/*
 * Pairs a predicted text with an integer distance, nested in PronunciationResponse.
 */
package com.norvofen.arabits.activities.model.pronounce

data class TopPrediction(
    val text: String,
    val distance: Int
)
