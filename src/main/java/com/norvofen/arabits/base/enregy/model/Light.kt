/*
 * Moshi maps low and high strings plus a nested Background; the property hight is filled from the
 * JSON key high.
 */
package com.norvofen.arabits.base.enregy.model

import com.squareup.moshi.Json

data class Light(
        @Json(name = "low")
        var low: String,
        @Json(name = "high")
        var hight: String,
        @Json(name = "background")
        var background: Background
)
