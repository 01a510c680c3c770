/*
 * Moshi model holding only an answer's id, read from the JSON key "id".
 */
package com.norvofen.arabits.activities.model

import com.squareup.moshi.Json

data class Answer(
    @Json(name = "id") val id: String
)
