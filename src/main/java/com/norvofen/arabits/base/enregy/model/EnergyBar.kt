/*
 * Moshi parses refill timing, energy counts, theme and a visibility flag together from one JSON
 * object; isVisible alone is read-only.
 */
package com.norvofen.arabits.base.enregy.model

import com.squareup.moshi.Json

data class EnergyBar(
        @Json(name = "refill")
        var refill: Refill,
        @Json(name = "energy")
        var energy: Energy,
        @Json(name = "theme")
        var theme: Theme,
        @Json(name = "isVisible")
        val isVisible: Boolean
)
