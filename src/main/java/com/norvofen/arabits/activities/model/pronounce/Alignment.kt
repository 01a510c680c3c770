/*
 * Pairs an actual string with a predicted one; PronunciationResponse nests it.
 */
package com.norvofen.arabits.activities.model.pronounce

data class Alignment(
    val actual: String,
    val predicted: String
)
