/*
 * Username and password credentials, both nullable and null by default.
 */
package com.norvofen.arabits.login.model

import com.squareup.moshi.Json

data class LoginObject(
        @Json(name = "username")
        var username: String? = null,
        @Json(name = "password")
        var password: String? = null
)
