/*
 * Request body for subscription details. sku is serialized under the JSON key name, and locale and
 * currency stay mutable and nullable.
 */
package com.norvofen.arabits.subscription.model

import com.squareup.moshi.Json

data class SubscriptionDetailsBody(
    @Json(name = "name")
    val sku: String,
    @Json(name = "orderId")
    val orderId: String,
    @Json(name = "locale")
    var locale: String?,
    @Json(name = "currency")
    var currency: String?
)
