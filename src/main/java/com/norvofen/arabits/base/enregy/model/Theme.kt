/*
 * Moshi-mapped pair of Light values, dark and bright, plus an integer threshold.
 */
package com.norvofen.arabits.base.enregy.model

import com.squareup.moshi.Json

data class Theme(
    @Json(name = "dark") var dark: Light,
    @Json(name = "bright") var bright: Light,
    @Json(name = "threshold") var threshold: Int
)
