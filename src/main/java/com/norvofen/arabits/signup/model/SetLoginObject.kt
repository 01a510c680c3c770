package com.norvofen.arabits.signup.model

import com.squareup.moshi.Json

/**
 * Turns the guest account of sessionToken (its refresh token) into a registered one, once the
 * mailed verification_code is confirmed.
 */
data class SetLoginObject(
    @Json(name = "username")
    val username: String?,
    @Json(name = "password")
    val password: String?,
    @Json(name = "name")
    val name: String?,
    @Json(name = "school_grade")
    val school_grade: String?,
    @Json(name = "sessionToken")
    val sessionToken: String?,
    @Json(name = "verification_code")
    val verification_code: String
)
