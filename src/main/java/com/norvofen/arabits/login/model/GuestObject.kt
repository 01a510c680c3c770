/*
 * Request body that carries only a guest password, sent under the key password.
 */
package com.norvofen.arabits.login.model

import com.squareup.moshi.Json

data class GuestObject(
    @Json(name = "password")
    var password: String?
)
