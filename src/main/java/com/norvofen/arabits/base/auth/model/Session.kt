/*
 * Holds the token pair and user parsed by Moshi, and turns the relative expires_in seconds into an
 * absolute millisecond deadline. expiryTime starts at 0, so isValid stays false until
 * calculateExpiry runs.
 */
package com.norvofen.arabits.base.auth.model

import com.squareup.moshi.Json

data class Session(
    @Json(name= "access_token")
    val accessToken: String,
    @Json(name="expires_in")
    val expiryLength: Long,
    @Json(name="token_type")
    val tokenType: TokenType,
    @Json(name="refresh_token")
    val refreshToken: String,
    @Json(name="user")
    var user: User
) {
    var expiryTime: Long = 0
    enum class TokenType {
        Bearer;
    }

    fun calculateExpiry() {
        // For example, expires_in 3600 gives the current time plus 3,600,000 ms.
        expiryTime = System.currentTimeMillis() + (expiryLength * 1000)
    }

    fun isValid(): Boolean {
        return hasTokens() && hasNotExpired()
    }

    fun hasNotExpired(): Boolean {
        return this.expiryTime > System.currentTimeMillis()
    }

    fun hasTokens(): Boolean {
        return this.accessToken.isNotBlank() && this.refreshToken.isNotBlank()
    }
}
