/*
 * Tracks a password-reset flow. The caller supplies the email, OTP and new password through
 * setters that fill one shared PasswordResetObject builder, then passes each network Result to the
 * matching handler. Each handler maps Success to a forward step and any other result to an error
 * state, posting it on the state LiveData for the UI. The email must be set first, because it
 * records the username that emailAddress returns and that the final reset object carries.
 */
package com.norvofen.arabits.login

import androidx.lifecycle.MutableLiveData
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.login.model.OTPRequestObject
import com.norvofen.arabits.login.model.OTPRequestResponse
import com.norvofen.arabits.login.model.PasswordResetObject
import com.norvofen.arabits.login.model.PasswordResetResponse
import com.norvofen.arabits.signup.model.EmailVerificationResponse
import kotlinx.coroutines.delay

class PasswordResetUtil {

    private val passwordResetBuilder = PasswordResetObject.Builder()
    /**
     * Copy of the email, so emailAddress can be read without building a reset object; it stays
     * empty until setEmailAddress runs.
     */
    private var username: String = ""

    val state = MutableLiveData<PasswordResetState>()

    fun setEmailAddress(emailAddress: String): OTPRequestObject {
        passwordResetBuilder.setUsername(emailAddress)
        username = emailAddress
        return OTPRequestObject(email = emailAddress)
    }

    fun setPassword(newPassword: String) {
        passwordResetBuilder.setPassword(newPassword)
    }

    fun setOTP(otp: String) {
        passwordResetBuilder.setOTP(otp)
    }

    fun getPasswordResetObject(): PasswordResetObject {
        return passwordResetBuilder.build()
    }

    suspend fun onSendOTPResponse(response: Result<OTPRequestResponse>) {
        if (handleResult(response)) {
            // A Success whose get() returns null posts no state at all, so observers keep the
            // previous value.
            if (response.get() != null)
                state.postValue(PasswordResetState.OTPSent)
        } else {
            state.postValue(PasswordResetState.InvalidEmail)
        }
    }

    suspend fun verifyOTPResponse(response: Result<EmailVerificationResponse>) {
        if (handleResult(response)) {
            state.postValue(PasswordResetState.OTPVerified)
        } else {
            state.postValue(PasswordResetState.InvalidOTP)
        }
    }
    suspend fun onPasswordRequestResponse(response: Result<PasswordResetResponse>) {
        if (handleResult(response)) {
            state.postValue(PasswordResetState.PasswordResetSuccessful)
            // The pause lets observers see the success state before Idle, because LiveData may
            // deliver only the last of two quick postValue calls.
            delay(1000)
            state.postValue(PasswordResetState.Idle)
        } else {
            state.postValue(PasswordResetState.PasswordResetFailed)
        }
    }

    private fun <T> handleResult(result: Result<T>): Boolean {
        when (result) {
            is Success -> {
                return true
            }
        }
        return false
    }

    val emailAddress get() = username

    enum class PasswordResetState {
        Idle,
        Loading,
        OTPSent,
        InvalidEmail,
        OTPVerified,
        InvalidOTP,
        PasswordResetSuccessful,
        PasswordResetFailed
    }
}
