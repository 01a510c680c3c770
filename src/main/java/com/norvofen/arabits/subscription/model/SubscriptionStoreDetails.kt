package com.norvofen.arabits.subscription.model

import com.norvofen.arabits.dashboard.model.SubscriptionStatus
import com.squareup.moshi.Json

/**
 * A store record of the user's subscription. storeStatus is the store's last notification code
 * (5 on hold, 1 recovered); updatedAt is when the record last changed, in milliseconds.
 */
data class SubscriptionStoreDetails(
    @Json(name = "orderId")
    val orderId: String,
    @Json(name = "storeStatus")
    val storeStatus: Int,
    @Json(name = "status")
    val status: SubscriptionStatus,
    @Json(name = "updatedAt")
    val updatedAt: Long
)
