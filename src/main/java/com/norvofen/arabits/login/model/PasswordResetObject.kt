/*
 * Final password-reset request holding the username, the new password and the verification code,
 * with a builder that collects them one at a time.
 */
package com.norvofen.arabits.login.model

import com.squareup.moshi.Json

data class PasswordResetObject(
    @Json(name = "username")
    val emailAddress: String,
    @Json(name = "password")
    val password: String,
    @Json(name = "verification_code")
    val otp: String
) {
    /**
     * Fields that are never set stay empty strings. build copies the current values into a new
     * object, so it can be called repeatedly.
     */
    class Builder {
        private var username: String = ""
        private var password: String = ""
        private var otp: String = ""

        fun setUsername(_username: String): Builder {
            username = _username
            return this
        }

        fun setPassword(_password: String): Builder {
            password = _password
            return this
        }

        fun setOTP(_otp: String): Builder {
            otp = _otp
            return this
        }

        fun build() = PasswordResetObject(username, password, otp)
    }
}
