package com.norvofen.arabits.dashboard.view.profile.model

import com.squareup.moshi.Json

/**
 * The server's message is shown on the done screen after a contact request.
 */
data class ContactUsResponse(
    @Json(name = "message")
    val message: String
)
