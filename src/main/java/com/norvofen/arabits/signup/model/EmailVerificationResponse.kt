/*
 * Reply to an email verification request; message stays null when absent.
 */
package com.norvofen.arabits.signup.model

import com.squareup.moshi.Json

data class EmailVerificationResponse(
    @Json(name = "message")
    val message: String? = null
)
