package com.norvofen.arabits.signup.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Filled in screen by screen during sign-up; handed between screens in a Bundle.
 */
data class SignUpObject(
    @Json(name = "name")
    var name: String? = null,
    @Json(name = "school_grade")
    var school_grade: String? = null,
    @Json(name = "username")
    var username: String? = null,
    @Json(name = "password")
    var password: String? = null
) : Serializable
