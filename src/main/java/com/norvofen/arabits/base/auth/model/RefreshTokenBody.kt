/*
 * Request body with two strings that Moshi writes under the snake_case keys refresh_token and
 * grant_type.
 */
package com.norvofen.arabits.base.auth.model

import com.squareup.moshi.Json

data class RefreshTokenBody(
    @Json(name = "refresh_token")
    val refreshToken: String,
    @Json(name = "grant_type")
    val grantType: String
)
