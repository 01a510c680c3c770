/*
 * Moshi model of one subscription record. Dates are Long values, and status is decoded into the
 * dashboard's SubscriptionStatus type.
 */
package com.norvofen.arabits.subscription.model

import com.norvofen.arabits.dashboard.model.SubscriptionStatus
import com.squareup.moshi.Json

/**
 * Only renewedDate, cancelDate and description are nullable. amount is a String, like the discount
 * prices.
 */
data class SubscriptionDetail(
    @Json(name = "id")
    val id: String,
    @Json(name = "name")
    val name: String,
    @Json(name = "courseId")
    val courseId: String,
    @Json(name = "orderId")
    val orderId: String,
    @Json(name = "startDate")
    val startDate: Long,
    @Json(name = "endDate")
    val endDate: Long,
    @Json(name = "renewedDate")
    val renewedDate: Long?,
    @Json(name = "cancelDate")
    val cancelDate: Long?,
    @Json(name = "status")
    val status: SubscriptionStatus,
    @Json(name = "amount")
    val amount: String,
    @Json(name = "store")
    val store: String,
    @Json(name = "description")
    val description: String?,
)
