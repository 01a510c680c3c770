/*
 * Drives the sign-in, guest, email-verification, password-reset and access-code screens by running
 * each server call in viewModelScope and reporting results through callbacks or LiveData. Most
 * calls go through sessionController or its authRepo, and verifyEmailRequest stores the returned
 * session there. The password-reset steps share one PasswordResetUtil that keeps the email, OTP
 * and password between calls, so the email must be sent first, then the OTP, then the new
 * password. Loading is posted to the inherited state before most requests, and failures are routed
 * through the inherited handleResult and error.
 */
package com.norvofen.arabits.signup

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.auth.model.Session
import com.norvofen.arabits.base.auth.model.User
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.enregy.RedeemAccessCodeRequest
import com.norvofen.arabits.base.network.AuthenticatedRepository
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.login.PasswordResetUtil
import com.norvofen.arabits.login.model.LoginObject
import com.norvofen.arabits.signup.model.SendCodeObject
import com.norvofen.arabits.signup.model.SetLoginObject
import com.norvofen.arabits.signup.model.VerifyCode
import kotlinx.coroutines.launch

class AuthViewModel internal constructor(val sessionController: SessionController,
                    private val energyBarManger: EnergyBarManger,
                    private val authenticatedRepository: AuthenticatedRepository,
                    application: Application) : BaseViewModel(application) {

    val verificationSuccessful : MutableLiveData<Boolean> = MutableLiveData()
    val setLoginSuccessful : MutableLiveData<Boolean> = MutableLiveData()
    val redeemSuccessful: MutableLiveData<String> = MutableLiveData()

    /**
     * Caches availability answers per email, filled only from non-null successful responses; it is
     * never cleared while this view model lives.
     */
    private var usernameMap = HashMap<String, Boolean>()

    private lateinit var passwordResetUtil : PasswordResetUtil
    /**
     * Points at the state LiveData of the current passwordResetUtil; observers must attach after
     * initializePasswordResetUtils, because a later call swaps in a new LiveData that old
     * observers never see.
     */
    lateinit var passwordResetState : MutableLiveData<PasswordResetUtil.PasswordResetState>

    /**
     * Both lateinit fields are set here, so they can be read right after construction.
     */
    init {
        initializePasswordResetUtils()
    }

    fun attemptLogin(loginObject: LoginObject, listener: (Boolean, User) -> Unit) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = sessionController.attemptLogin(loginObject)
            // The listener is only called when the result carries a user, so a result without one
            // leaves the caller without any callback.
            if (handleResult(result)) {
                result.get()?.user?.let { listener.invoke(true, it) }
            } else {
                when (result) {
                    is ErrorResult -> {
                        // Known codes get a readable message before the error is posted; a 401
                        // becomes the wrong-credentials text and a 456 the locked-account text,
                        // any other code keeps its own message.
                        if (result.errorCode == 401) {
                            result.errorMessage = "Wrong email or password"
                        } else if (result.errorCode == 456) {
                            result.errorMessage = "Your account has been locked. Please use your registered Email and reset your password using \"Forgot Password\" link"
                        }
                        error.postValue(result)
                        result.get()?.user?.let { listener.invoke(false, it) }
                    }
                    else -> result.get()?.user?.let { listener.invoke(true, it) }
                }
            }
        }
    }

    fun attemptGuest(listener: (Boolean, User) -> Unit) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            // Same flow as attemptLogin, but errors are not posted here and their messages are
            // left as they are.
            val result = sessionController.guestSignUp()
            if (handleResult(result)) {
                result.get()?.user?.let { listener.invoke(true, it) }
            } else {
                when (result) {
                    is ErrorResult -> {
                        result.get()?.user?.let { listener.invoke(false, it) }
                    }
                    else -> result.get()?.user?.let { listener.invoke(true, it) }
                }
            }
        }
    }

    fun emailAvailability (email: String, listener: (String, Boolean) -> Unit) {
        val exist = usernameMap.get(email)
        // A cached answer is delivered at once, and the server check still runs below, so the
        // listener can be called twice for the same email.
        if (exist != null) {
            listener.invoke(email, exist)
        }
        viewModelScope.launch {
            val result = sessionController.authRepo.checkEmailAvailability(email)
            if (handleResult(result)) {
                if (result.get() != null) {
                    listener.invoke(email,result.get()!!.available)
                    usernameMap.put(email, result.get()!!.available)
                } else {
                    listener.invoke(email,false)
                }
            } else {
                // Any rejected result reports the email as unavailable, whatever the reason.
                listener.invoke(email,false)
            }
        }
    }

    fun guestLogout(listener: (Boolean) -> Unit) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = authenticatedRepository.guestLogout()
            if (handleResult(result)) {
                if (result.get() != null) {
                    // The guest flag is set only when the logout response has a payload; an empty
                    // success reports false and leaves the flag alone.
                    sessionController.setGuest(true)
                    listener.invoke(true)
                } else {
                    listener.invoke(false)
                }
            } else {
                listener.invoke(false)
            }
        }
    }

    /**
     * The listener defaults to a no-op, so callers may ignore the outcome.
     */
    fun sendCodeRequest(sendCodeObject: SendCodeObject, listener: (Boolean) -> Unit = {}){
        viewModelScope.launch {
            val authRepo = sessionController.authRepo
            val result = authRepo.sendCode(sendCodeObject)

            if (handleResult(result)){
                if (result.get() != null){
                    listener.invoke(true)
                }
                else{
                    listener.invoke(false)
                }
            } else{
                when(result) {
                    is ErrorResult -> {
                        // Every ErrorResult gets the same message whatever its code; the listener
                        // then gets false.
                        result.errorMessage = "Please check your email."
                        error.postValue(result)
                    }
                }
                listener.invoke(false)
            }
        }

    }

    fun verifyEmailRequest(setLoginObject: SetLoginObject) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = authenticatedRepository.setLogin(setLoginObject)
            // The session is stored from any non-null payload before handleResult is checked; a
            // success with a stored session goes on through verificationSuccessful, one without
            // through setLoginSuccessful.
            var sessionStored = false
            if (result.get() != null) {
                val resData   = result.get()
                if (resData != null) {
                    // The idToken fills both the first and ninth positions, and three fields are
                    // left as empty strings.
                    val user = User(
                        resData.idToken,
                        setLoginObject.name,
                        "",
                        "",
                        "",
                        resData.scope,
                        setLoginObject.username.toString(),
                        resData.user.tier,
                        resData.idToken,
                        resData.user.disabledFeatures
                    )


                    val sessionData = Session(
                        resData.accessToken,
                        resData.expiryLength,
                        resData.tokenType,
                        resData.refreshToken,
                        user
                    )

                    sessionStored = sessionController.handleAuth(sessionData)

                    // After the session is stored the account is no longer treated as a guest and
                    // the saved guest credential is dropped.
                    sessionController.setGuest(false)

                    sessionController.clearGuestUserCredential()

                }
            }
            if (handleResult(result)) {
                (if (sessionStored) verificationSuccessful else setLoginSuccessful).postValue(true)

            } else {
                 // A rejected result posts false even if a session was already stored above.
                 verificationSuccessful.postValue(false)
            }
        }
    }

    // OTP Verification for password reset

    //Set OTP and Verify with server
    fun verifyOTPForPassword(otp: String){
        state.postValue(BaseState.Loading)
        // The OTP is stored before the request so that getPasswordResetObject can use it later.
        passwordResetUtil.setOTP(otp)
        // Uses the email stored by sendOTPForPasswordReset; if that step never ran, this sends
        // whatever email the util holds.
        val verifyCode = VerifyCode(passwordResetUtil.emailAddress, otp)

        val authRepo = sessionController.authRepo

        viewModelScope.launch {
            val result = authRepo.verifyCode(verifyCode)
            // The util turns the response into a new passwordResetState value.
            passwordResetUtil.verifyOTPResponse(result)
        }
    }

    // Set email address and request server for OTP
    fun sendOTPForPasswordReset(emailAddress: String){
        state.postValue(BaseState.Loading)
       // Storing the email here is what the later OTP and password steps read.
       val otpRequestObject = passwordResetUtil.setEmailAddress(emailAddress)

        val authRepo = sessionController.authRepo

        viewModelScope.launch {
            val result = authRepo.sendOTP(otpRequestObject)
            passwordResetUtil.onSendOTPResponse(result)
        }
    }

    // Request new OTP from server
    fun resendOTP(){
        state.postValue(BaseState.Loading)
        // Re-sends to the stored email by passing it back through setEmailAddress, which rebuilds
        // the request object.
        val otpRequestObject = passwordResetUtil.setEmailAddress(passwordResetUtil.emailAddress)

        val authRepo = sessionController.authRepo

        viewModelScope.launch {
            val result = authRepo.sendOTP(otpRequestObject)
            passwordResetUtil.onSendOTPResponse(result)
        }
    }

    // Set new Password and request server for Password Reset
    fun sendNewPasswordRequest(newPassword: String){
        state.postValue(BaseState.Loading)

        passwordResetUtil.setPassword(newPassword)
        // Built from the email, OTP and password kept by the earlier steps, so those steps must
        // have run first.
        val passwordResetObject = passwordResetUtil.getPasswordResetObject()
        val authRepo = sessionController.authRepo

        viewModelScope.launch {
            val result = authRepo.sendResetPasswordRequest(passwordResetObject)
            passwordResetUtil.onPasswordRequestResponse(result)
        }

    }

    /**
     * Replaces the util and its state, dropping any email, OTP or password already entered.
     */
    fun initializePasswordResetUtils(){
        passwordResetUtil = PasswordResetUtil()
        passwordResetState = passwordResetUtil.state

    }

    /**
     * True when there is no user or its email is null or blank.
     */
    fun isGuestUser () : Boolean {
        var user = sessionController.getUser()
        return user?.email.isNullOrBlank()
    }

    val userName : String? get() {
        return sessionController.getUser()?.name
    }

    val grade : String get() {
        // Shows "N/A" when there is no user or no grade.
        return sessionController.getUser()?.grade ?: "N/A"
    }

    fun redeemCode(redeemCode: String) {
        viewModelScope.launch {
            val resultData = energyBarManger.redeemAcccessCode(RedeemAccessCodeRequest(redeemCode))

            when (resultData) {
                is Success -> {
                    // The session is refreshed to carry the new subscription; the code is redeemed
                    // whatever the refresh returns, so success is reported either way. The duration
                    // comes from the first subscription, so an empty list throws here.
                    sessionController.refreshToken()
                    redeemSuccessful.postValue(resultData.data.subscriptions[0].duration)
                }
                else -> {
                    // On any non-Success result nothing is posted to redeemSuccessful;
                    // handleResult takes care of reporting it.
                    handleResult(resultData)
                }
            }
        }
    }

}
