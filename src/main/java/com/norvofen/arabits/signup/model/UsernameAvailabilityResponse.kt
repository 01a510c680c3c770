/*
 * Reply telling whether a username can be taken; available has no default.
 */
package com.norvofen.arabits.signup.model

import com.squareup.moshi.Json

data class UsernameAvailabilityResponse(
    @Json(name = "available")
    val available: Boolean
)
