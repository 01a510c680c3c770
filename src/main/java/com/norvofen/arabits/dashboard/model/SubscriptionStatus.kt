/*
 * Lists subscription states, each read from its lowercase JSON name.
 */
package com.norvofen.arabits.dashboard.model

import com.squareup.moshi.Json

enum class SubscriptionStatus {
    @Json(name = "inactive") Inactive,
    @Json(name = "active") Active,
    @Json(name = "cancelled") Cancelled,
    @Json(name = "expired") Expired
}
