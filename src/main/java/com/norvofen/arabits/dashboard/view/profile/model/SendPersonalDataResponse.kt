package com.norvofen.arabits.dashboard.view.profile.model

import com.squareup.moshi.Json

/**
 * sent is false when the data was not sent because the last export is less than three months old;
 * message is shown to the user either way.
 */
data class SendPersonalDataResponse(
    @Json(name = "sent")
    val sent: Boolean = false,
    @Json(name = "message")
    val message: String
)
