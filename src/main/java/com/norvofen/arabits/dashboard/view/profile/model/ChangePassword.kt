package com.norvofen.arabits.dashboard.view.profile.model

import com.squareup.moshi.Json

/**
 * Body of the change-password request; the three values are sent as typed.
 */
data class ChangePassword(
    @Json(name = "oldPassword")
    val oldPassword: String,
    @Json(name = "newPassword")
    val newPassword: String,
    @Json(name = "confirmPassword")
    val confirmPassword: String
)
