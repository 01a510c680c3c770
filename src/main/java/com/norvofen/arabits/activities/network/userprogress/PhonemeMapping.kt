/*
 * Moshi-serialized pair of predicted and actual phoneme strings.
 */
package com.norvofen.arabits.activities.network.userprogress

import com.squareup.moshi.Json

import java.io.Serializable

data class PhonemeMapping(
    @Json(name = "predicted") val predicted: String,
    @Json(name = "actual") val actual: String
) : Serializable
