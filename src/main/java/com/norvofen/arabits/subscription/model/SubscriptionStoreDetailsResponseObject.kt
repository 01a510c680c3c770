package com.norvofen.arabits.subscription.model

import com.squareup.moshi.Json

/**
 * Every store record of the user's subscriptions, in no particular order.
 */
data class SubscriptionStoreDetailsResponseObject(
    @Json(name = "subscriptions")
    val subscriptions: List<SubscriptionStoreDetails>
)
