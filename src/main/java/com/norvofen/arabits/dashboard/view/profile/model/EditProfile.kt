package com.norvofen.arabits.dashboard.view.profile.model

import com.squareup.moshi.Json

/**
 * Body of the edit-profile request; the refresh token goes under the same key as in
 * RefreshTokenBody.
 */
data class EditProfile(
    @Json(name = "name")
    val name: String,
    @Json(name = "grade")
    val grade: String,
    @Json(name = "refresh_token")
    val refreshToken: String
)
