/*
 * Labels how one predicted phoneme relates to the actual one in a PhonemeUIModel.
 */
package com.norvofen.arabits.activities.model.pronounce

enum class PhonemeMatch {
  Extra,
  Missed,
  Matched,
  MissMatch,
}
