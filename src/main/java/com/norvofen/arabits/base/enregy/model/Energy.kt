/*
 * Moshi maps three integer counts, percentage, total and remaining, read side by side with no
 * check that they agree.
 */
package com.norvofen.arabits.base.enregy.model

import com.squareup.moshi.Json

data class Energy(
        @Json(name = "percentage")
        var percentage: Int,
        @Json(name = "total")
        var total: Int,
        @Json(name = "remaining")
        var remaining: Int
)
