/*
 * Server reply to an OTP request, holding only a message string.
 */
package com.norvofen.arabits.login.model

import com.squareup.moshi.Json

data class OTPRequestResponse(
    @Json(name = "message")
    val message: String
)
