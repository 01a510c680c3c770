/*
 * Runs profile operations (password change, profile edit, personal data request, suspension, code
 * verification, contact message and logout) against the repository inside viewModelScope. Each
 * operation posts a loading state, launches a coroutine, awaits a Result from the repository, and
 * passes it through the base class's handleResult. A success is delivered either to the chPassword
 * LiveData or to a listener that the caller supplies. A failure usually goes to the shared error
 * LiveData, but contactUs hands it back to its listener instead.
 */
package com.norvofen.arabits.dashboard.view.profile.changepassword

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.auth.model.User
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.dashboard.view.profile.model.ChangePassword
import com.norvofen.arabits.dashboard.view.profile.model.ChangePasswordResponse
import com.norvofen.arabits.dashboard.view.profile.model.EditProfile
import com.norvofen.arabits.dashboard.view.profile.model.SendPersonalData
import com.norvofen.arabits.dashboard.view.profile.model.VerifyCodeObject
import com.norvofen.arabits.dashboard.view.profile.network.ProfileRepository

import java.io.File

import kotlinx.coroutines.launch

class ProfileViewModel(private val repository: ProfileRepository, application: Application) :
    BaseViewModel(application) {
    /**
     * Holds the latest successful change-password response. getChPassword returns the mutable
     * instance itself, so code outside the view model can also post to it.
     */
    private val chPassword = MutableLiveData<ChangePasswordResponse>()

    fun getChPassword(): MutableLiveData<ChangePasswordResponse> {
        return chPassword
    }

    fun changePassword(changePassword: ChangePassword) {
        state.postValue(BaseState.Loading)
        // viewModelScope launches on the main dispatcher, so posting results and calling listeners
        // after the suspend call happens on that context.
        viewModelScope.launch {
            val response: Result<ChangePasswordResponse> =
                repository.changePassword(changePassword)
            when {
                // handleResult is evaluated first, so it runs for every response, including
                // errors. The Success check after it lets the compiler smart-cast so that
                // response.data can be read.
                handleResult(response) && response is Success -> {
                    getChPassword().postValue(response.data)
                }
                else -> {
                    // Only error code 457 reaches the error LiveData, with its message replaced.
                    // Any other ErrorResult, and any Success for which handleResult returns false,
                    // posts nothing from this method.
                    if (response is ErrorResult) {
                        // 457: the server rejected the current password
                        if (response.errorCode == 457) {
                            response.errorMessage = "Current Password is incorrect"
                            error.postValue(response)
                        }
                    }
                }
            }
        }
    }

    fun editProfile(
        editProfile: EditProfile,
        user: User,
        listener: (status: Boolean, EditProfile) -> Unit
    ) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val response = repository.editProfileAsyn(editProfile, user)
            if (handleResult(response) && response is Success) {
                // The listener receives the same EditProfile the caller passed in, not data read
                // from the response.
                listener.invoke(true, editProfile)
            } else if (response is ErrorResult) {
                error.postValue(response)
            }
        }
    }

    fun sendPersonalData(
        isConfirmation: Boolean,
        listener: (status: Boolean, message: String) -> Unit
    ) {
        state.postValue(BaseState.Loading)
        // When true, this sends SendPersonalData(true) to the less-than-three-months call and
        // reports status true on success. When false, it calls sendPersonalData and reports the
        // server's sent flag, which may be false even on a successful response.
        if (isConfirmation) {
            viewModelScope.launch {
                val response =
                    repository.sendPersonalDataLessThanThreeMonth(SendPersonalData(true))
                when {
                    handleResult(response) && response is Success -> {
                        listener.invoke(true, response.data.message)
                    }
                    else -> {
                        if (response is ErrorResult) {
                            error.postValue(response)
                        }
                    }
                }
            }
        } else {
            viewModelScope.launch {
                val response = repository.sendPersonalData()
                when {
                    handleResult(response) && response is Success -> {
                        listener.invoke(response.data.sent, response.data.message)
                    }
                    else -> {
                        if (response is ErrorResult) {
                            error.postValue(response)
                        }
                    }
                }
            }
        }
    }

    fun suspendUser(
        listener: (status: Boolean) -> Unit
    ) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            // The listener is only ever invoked with true. Failures reach the caller only through
            // the error LiveData.
            val response = repository.suspendUser()
            when {
                handleResult(response) && response is Success -> {
                    listener.invoke(true)
                }
                else -> {
                    if (response is ErrorResult)
                        error.postValue(response)
                }
            }
        }
    }

    fun verifyCode(
        verifyCode: VerifyCodeObject,
        listener: (status: Boolean) -> Unit
    ) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            if (verifyCode == null) return@launch
            val result = repository.verifyCode(verifyCode)
            if (handleResult(result) && result is Success){
                listener.invoke(true)
            }else if (result is ErrorResult){
                // Unlike most operations here, a failed verification also notifies the listener
                // with false, before the error is posted.
                listener.invoke(false)
                error.postValue(result)
            }
        }
    }

    fun contactUs(
        subject : String, message :String, deviceName : String, appVersion : String,file: File?, listener: (status: Boolean,message :String) -> Unit
    ) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            // The file may be null, and it is passed to the repository unchanged.
            val result =repository.contactUs(subject,message,deviceName,appVersion,file)
            when
            {
                handleResult(result) && result is Success ->{
                    listener.invoke(true, result.data.message)
                }
                else->{
                    if (result is ErrorResult)
                        // A failure reports false with the error message, so the caller shows it
                        // as a failure.
                        listener.invoke(false,result.errorMessage)
                }
            }

        }
    }


    fun logOut(
        listener: (status: Boolean) -> Unit
    ) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            // Logout goes through the repository's guestLogout call. On success the listener
            // receives true, and a failure is posted to error without notifying the listener.
            val result = repository.guestLogout()
            if (handleResult(result) && result is Success) {
                listener.invoke(true)
            } else if (result is ErrorResult) {
                error.postValue(result)
            }
        }
    }
}
