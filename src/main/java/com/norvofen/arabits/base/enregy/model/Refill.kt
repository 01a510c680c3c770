/*
 * Moshi maps a refill schedule; next is a Long, wider than the Int fields amount and everyMs.
 */
package com.norvofen.arabits.base.enregy.model

import com.squareup.moshi.Json

data class Refill(
        @Json(name = "next")
        var next: Long,
        @Json(name = "amount")
        var amount: Int,
        @Json(name = "everyMs")
        var everyMs: Int
)
