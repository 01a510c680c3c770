package com.norvofen.arabits.dashboard.view.profile.model

import com.squareup.moshi.Json

/**
 * Body confirming an account deletion with the code emailed to the user; the keys follow
 * PasswordResetObject.
 */
data class VerifyCodeObject(
    @Json(name = "verification_code")
    val code: String,
    @Json(name = "username")
    val email: String
)
