package com.norvofen.arabits.subscription.model

import com.squareup.moshi.Json

/**
 * The products offered for the requested locale and currency, in the order they are shown.
 */
data class SubscriptionProducts(
    @Json(name = "subscriptions")
    val subscriptions: List<Subscriptions>
)
