/*
 * Carries a score, a phoneme list and a reassignable wav file string, serializable together.
 */
package com.norvofen.arabits.activities.model.pronounce

import java.io.Serializable

data class PronunciationResult(
    val score: Float,
    val phonemes: List<PhonemeUIModel>,
    var wavFile: String
): Serializable {
  /**
   * Declared in the body, so equals, hashCode, copy and toString ignore it.
   */
  var isLast: Boolean = false
}
