/*
 * Retrofit interface that declares the authentication endpoints as relative paths under
 * arabits-auth-irp/auth, resolved against the client's base URL. Each method returns a Deferred of
 * the decoded response body, which AuthRepository awaits inside executeForResponse. Every call is
 * a POST with a request body except checkEmail, a GET that puts its argument in the URL path.
 */
package com.norvofen.arabits.base.network

import com.norvofen.arabits.base.auth.model.RefreshTokenBody
import com.norvofen.arabits.base.auth.model.Session
import com.norvofen.arabits.login.model.GuestObject
import com.norvofen.arabits.login.model.LoginObject
import com.norvofen.arabits.login.model.OTPRequestObject
import com.norvofen.arabits.login.model.OTPRequestResponse
import com.norvofen.arabits.login.model.PasswordResetObject
import com.norvofen.arabits.login.model.PasswordResetResponse
import com.norvofen.arabits.signup.model.EmailVerificationResponse
import com.norvofen.arabits.signup.model.SendCodeObject
import com.norvofen.arabits.signup.model.SignUpObject
import com.norvofen.arabits.signup.model.UsernameAvailabilityResponse
import com.norvofen.arabits.signup.model.VerifyCode
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Contains the interface with which authentication server endpoints can be accessed
 */
internal interface AuthService {
    /**
     * Logs the user into the authentication server
     */
    @POST("arabits-auth-irp/auth/api/users/sign-in")
    fun login(
        @Body loginObject: LoginObject
    ): Deferred<Session>

    /**
     * Sends a verification code to the user
     */
    @POST("arabits-auth-irp/auth/users/code/send")
    fun sendCode(
        @Body sendCodeObject: SendCodeObject
    ): Deferred<EmailVerificationResponse>

    /**
     * Creates a user account; like login, the reply is a Session.
     */
    @POST("arabits-auth-irp/auth/api/users")
    fun signup(
        @Body signupObject: SignUpObject
    ): Deferred<Session>

    /**
     * Creates a guest account and also returns a Session.
     */
    @POST("arabits-auth-irp/auth/api/users/guest")
    fun guestSignup(
        @Body guestObject: GuestObject
    ): Deferred<Session>

    /**
     * Verifies the user with the verification code
     */
    @POST("arabits-auth-irp/auth/users/code/verify")
    fun verifyCode(
        @Body verifyCode: VerifyCode
    ): Deferred<EmailVerificationResponse>

    /**
     * Exchanges a refresh token for a new Session; AuthRepository.refreshToken builds the body.
     */
    @POST("arabits-auth-irp/auth/api/users/accesstoken/refresh")
    fun refreshAccessToken(
        @Body body: RefreshTokenBody
    ): Deferred<Session>

    /**
     * Retrofit encodes the value into the {username} segment, so a slash in it cannot add a path
     * level.
     */
    @GET("arabits-auth-irp/auth/api/users/validateusername/{username}")
    fun checkEmail(
        @Path("username") username: String
    ): Deferred<UsernameAvailabilityResponse>

    /**
     * Requests a one-time code for a forgotten password; this path, like the code endpoints, has
     * no /api part.
     */
    @POST("arabits-auth-irp/auth/users/forget")
    fun sendOTP(
        @Body otpRequestObject: OTPRequestObject
    ): Deferred<OTPRequestResponse>

    /**
     * Completes the reset; called by AuthRepository.sendResetPasswordRequest.
     */
    @POST("arabits-auth-irp/auth/api/users/reset-password")
    fun sendResetPasswordRequest(
        @Body passwordResetRequestObject: PasswordResetObject
    ): Deferred<PasswordResetResponse>

}
