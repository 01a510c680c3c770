/*
 * Password-reset result, where success defaults to false when it is not set.
 */
package com.norvofen.arabits.login.model

import com.squareup.moshi.Json

data class PasswordResetResponse(
    @Json(name = "ok")
    val success: Boolean = false
)
