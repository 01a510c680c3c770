/*
 * Moshi maps a color string and an integer alpha from the same JSON object.
 */
package com.norvofen.arabits.base.enregy.model

import com.squareup.moshi.Json

data class Background(
        @Json(name = "color")
        var color: String,
        @Json(name = "alpha")
        var alpha: Int
)
