/*
 * Wraps the authentication service calls so callers get a Result instead of exceptions. Each
 * public method builds or passes a request body and calls the matching AuthService method to get a
 * Deferred. It hands that Deferred to executeForResponse, which awaits it and maps the outcome. A
 * body becomes Success, an HTTP error becomes ErrorResult with the status code and message, and
 * any other exception becomes the value from connectionUtil.getErrorMessage().
 */
package com.norvofen.arabits.base.network

import com.norvofen.arabits.base.auth.model.RefreshTokenBody
import com.norvofen.arabits.base.auth.model.Session
import com.norvofen.arabits.base.utils.log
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
import retrofit2.HttpException

internal class AuthRepository constructor(
    private var authService: AuthService,
    private val connectionUtil: DetectConnection
) {

    suspend fun refreshToken(refreshToken: String): Result<Session> {
        // The second argument is the fixed literal "refresh_token"; only the token string comes
        // from the caller.
        val tokenBody = RefreshTokenBody(refreshToken, "refresh_token")
        return executeForResponse(authService.refreshAccessToken(tokenBody))
    }

    suspend fun signUp(signUpObject: SignUpObject): Result<Session> {
        return executeForResponse(authService.signup(signUpObject))
    }

    suspend fun signupGuest(guestObject: GuestObject): Result<Session> {
        return executeForResponse(authService.guestSignup(guestObject))
    }

    /**
     * The email is sent as the username path segment of the validation endpoint.
     */
    suspend fun checkEmailAvailability(email: String): Result<UsernameAvailabilityResponse> {
        return executeForResponse(authService.checkEmail(email))
    }

    suspend fun attemptLogin(loginObject: LoginObject): Result<Session> {
        return executeForResponse(authService.login(loginObject))
    }

    suspend fun sendCode(sendCodeObject: SendCodeObject): Result<EmailVerificationResponse> {
        return executeForResponse(authService.sendCode(sendCodeObject))
    }

    suspend fun verifyCode(verifyCode: VerifyCode): Result<EmailVerificationResponse> {
        return executeForResponse(authService.verifyCode(verifyCode))
    }

    suspend fun sendOTP(otpRequestObject: OTPRequestObject): Result<OTPRequestResponse> {
        return executeForResponse(authService.sendOTP(otpRequestObject))
    }

    suspend fun sendResetPasswordRequest(passwordResetRequestObject: PasswordResetObject): Result<PasswordResetResponse> {
        return executeForResponse(authService.sendResetPasswordRequest(passwordResetRequestObject))
    }

    /**
     * Catch order matters. HttpException is also an Exception, so listing it first keeps the
     * server's status code: a 401 becomes ErrorResult(401, message) rather than the connection
     * error result.
     */
    internal suspend fun <T> executeForResponse(request: Deferred<T>): Result<T> {
        return try {
            val response = request.await()
            log("Login Request Response: $response")
            Success(response)
        } catch (e: HttpException) {
            log("Login Request Error Response: ${e.message()}")
            ErrorResult(e.code(), e.message())
        } catch (e: Exception) {
            log("Login Request Exception: ${e.message}")
            connectionUtil.getErrorMessage()
        }
    }

    /**
     * Tags each log line with the runtime class name.
     */
    private fun log(message: String) {
        javaClass.simpleName.log(message)
    }
}
