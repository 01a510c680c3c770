package com.norvofen.arabits.dashboard.view.profile.model

import com.squareup.moshi.Json

/**
 * Sent only to confirm an export although the last one is less than three months old.
 */
data class SendPersonalData(
    @Json(name = "confirm")
    val confirm: Boolean
)
