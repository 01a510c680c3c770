/*
 * Moshi model of a discount whose price and percentage arrive as strings, not numbers.
 */
package com.norvofen.arabits.subscription.model

import com.squareup.moshi.Json

data class Discount(
    @Json(name = "price")
    val price: String,
    @Json(name = "percentage")
    val percentage: String,
    @Json(name = "scheme")
    val scheme: String,
)
