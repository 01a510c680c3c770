/*
 * Holds one subscription record that Moshi maps to and from JSON, each property bound by @Json to
 * a key of the same name, with both dates as Long.
 */
package com.norvofen.arabits.base.enregy.model

import com.squareup.moshi.Json

data class SubscribeItem(
    @Json(name = "id") var id: String,
    @Json(name = "name") var name :String,
    @Json(name = "orderId") var orderId :String,
    @Json(name = "transId") var transId :String,
    @Json(name = "store") var store :String,
    @Json(name = "startDate") var startDate :Long,
    @Json(name = "locale") var locale :String,
    @Json(name = "endDate") var endDate :Long,
    @Json(name = "duration") var duration :String
    )
