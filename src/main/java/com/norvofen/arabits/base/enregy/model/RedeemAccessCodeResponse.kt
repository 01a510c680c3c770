/*
 * Moshi maps the result of redeeming an access code: an id, a list of subscriptions, and createdAt
 * and updatedAt kept as raw strings with no date parsing.
 */
package com.norvofen.arabits.base.enregy.model

import com.squareup.moshi.Json

data class RedeemAccessCodeResponse(
        @Json(name = "_id")
        var _id: String,
        @Json(name = "createdAt")
        var createdAt: String,
        @Json(name = "subscriptions")
        var subscriptions: List<SubscribeItem>,
        @Json(name = "updatedAt")
        var updatedAt: String
)
