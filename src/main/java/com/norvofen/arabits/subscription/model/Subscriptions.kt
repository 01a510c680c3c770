package com.norvofen.arabits.subscription.model

import com.squareup.moshi.Json

/**
 * One product tile. _id names the store product (it contains "year" or "month"); prices arrive as
 * strings, and backgroundImageUri is a content path completed with the base content URL.
 */
data class Subscriptions(
    @Json(name = "_id")
    val _id: String,
    @Json(name = "name")
    val name: String,
    @Json(name = "description")
    val description: String,
    @Json(name = "price")
    val price: String,
    @Json(name = "currency")
    val currency: String,
    @Json(name = "isDiscountAvailable")
    val isDiscountAvailable: Boolean = false,
    @Json(name = "discount")
    val discount: Discount? = null,
    @Json(name = "backgroundImageUri")
    val backgroundImageUri: String
)
