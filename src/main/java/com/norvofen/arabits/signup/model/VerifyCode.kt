package com.norvofen.arabits.signup.model

import com.squareup.moshi.Json

/**
 * The one-time code mailed to the address, checked before a password reset.
 */
data class VerifyCode(
    @Json(name = "username")
    val username: String,
    @Json(name = "verification_code")
    val code: String
)
