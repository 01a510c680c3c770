/*
 * Serializable JSON body for one answer: its id, correctness, and an untyped info payload.
 */
package com.norvofen.arabits.activities.network.userprogress

import com.squareup.moshi.Json

import java.io.Serializable

data class AnswersBody(
    @Json(name = "id") val id: String,
    @Json(name = "is_correct") val isCorrect: Boolean,
    @Json(name = "info") val payload: Any?
) : Serializable
