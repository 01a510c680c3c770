/*
 * Pairs an actual and predicted phoneme with their match kind; it is Serializable so
 * PronunciationResult can serialize its list.
 */
package com.norvofen.arabits.activities.model.pronounce

import java.io.Serializable

data class PhonemeUIModel(val actualPhoneme: String, val predictedPhoneme : String,  val matchType: PhonemeMatch) : Serializable
