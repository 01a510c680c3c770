/*
 * JSON pronunciation details, pairing a phoneme mapping with its floating-point score.
 */
package com.norvofen.arabits.activities.network.userprogress

import com.squareup.moshi.Json

import java.io.Serializable

data class PronunciationPayload(
    @Json(name = "phoneme_mapping") val phonemeMapping: PhonemeMapping,
    @Json(name = "score") val score: Float
) : Serializable
