package com.norvofen.arabits.signup.model

import com.squareup.moshi.Json

/**
 * Asks for a verification code to be mailed to username; name is used to greet the user.
 */
data class SendCodeObject(
    @Json(name = "username")
    val username: String?,
    @Json(name = "name")
    val name: String?
)
