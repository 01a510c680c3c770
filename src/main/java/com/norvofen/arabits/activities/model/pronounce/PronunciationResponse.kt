/*
 * Groups the predicted and actual strings with the top prediction, alignment, float score and int
 * status.
 */
package com.norvofen.arabits.activities.model.pronounce

data class PronunciationResponse(
    val predicted: String,
    val actual: String,
    val topPrediction: TopPrediction,
    val alignment: Alignment,
    val score: Float,
    val status: Int
)
