/*
 * Request for a one-time code, in which the email is sent under the key username.
 */
package com.norvofen.arabits.login.model

import com.squareup.moshi.Json

data class OTPRequestObject(
    @Json(name = "username")
    val email: String
)
