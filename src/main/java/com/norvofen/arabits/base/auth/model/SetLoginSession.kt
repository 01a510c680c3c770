/*
 * Login response mapped by Moshi: Session's fields plus id_token and scope, with token_type
 * reusing Session.TokenType. As a plain class, it has no data-class equality or copy.
 */
package com.norvofen.arabits.base.auth.model

import com.squareup.moshi.Json

class SetLoginSession(
    @Json(name = "access_token")
    val accessToken: String,
    @Json(name = "expires_in")
    val expiryLength: Long,
    @Json(name = "token_type")
    val tokenType: Session.TokenType,
    @Json(name = "refresh_token")
    val refreshToken: String,
    @Json(name = "id_token")
    var idToken: String,
    @Json(name = "scope")
    var scope: String,
    @Json(name = "user")
    var user: User
)
