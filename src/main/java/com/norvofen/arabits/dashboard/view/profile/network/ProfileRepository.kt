/*
 * Wraps the profile endpoints of ProfileService as suspend calls that return a Result, each
 * handing a request lambda and an identity mapper to executeForResponse from
 * BaseAuthenticatedRepository. editProfileAsyn goes through editProfile and, on success, merges
 * the caller's user with the edited name and grade before storing the session through the
 * SessionController. contactUs builds multipart form parts from its arguments and chooses between
 * two service overloads depending on whether a file is attached.
 */
package com.norvofen.arabits.dashboard.view.profile.network

import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.auth.model.Session
import com.norvofen.arabits.base.auth.model.User
import com.norvofen.arabits.base.network.BaseAuthenticatedRepository
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.utils.isArabic
import com.norvofen.arabits.dashboard.view.profile.model.ChangePassword
import com.norvofen.arabits.dashboard.view.profile.model.ChangePasswordResponse
import com.norvofen.arabits.dashboard.view.profile.model.ContactUsResponse
import com.norvofen.arabits.dashboard.view.profile.model.EditProfile
import com.norvofen.arabits.dashboard.view.profile.model.SendPersonalData
import com.norvofen.arabits.dashboard.view.profile.model.SendPersonalDataResponse
import com.norvofen.arabits.dashboard.view.profile.model.VerifyCodeObject

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ProfileRepository(
    private val profileService: ProfileService,
    sessionController: SessionController,
    connectionUtil: DetectConnection
) : BaseAuthenticatedRepository(sessionController, connectionUtil) {

    /**
     * A separate nullable reference to the same controller passed to the base class; only
     * editProfileAsyn uses it, through a safe call.
     */
    private var session: SessionController? = sessionController

    suspend fun changePassword(passwordRequest: ChangePassword): Result<ChangePasswordResponse> {
        val asyncRequest = suspend { profileService.changePasswordAsync(passwordRequest) }
        // Identity mapper, so the response is returned as-is inside the Result; the other wrappers
        // below follow the same pattern.
        val onSuccess: (ChangePasswordResponse) -> ChangePasswordResponse = { response -> response }
        return executeForResponse(onSuccess, asyncRequest)
    }

    /**
     * Any result other than Success is returned untouched; a Success has its session data adjusted
     * in place and the same object is returned, so callers see the merged user.
     */
    suspend fun editProfileAsyn(editProfile: EditProfile, user: User): Result<Session> {
        return when (val result = editProfile(editProfile)) {
        is com.norvofen.arabits.base.network.Success -> {
               val sessionData = result.data
                // The response's user is replaced by a copy of the caller's user, so the name and
                // grade assignments below land on that copy; all other Session fields stay as the
                // server sent them.
                sessionData.user= user.copy()
                sessionData.user.grade = editProfile.grade
                sessionData.user.name = editProfile.name
                // The merged session is stored through the controller before returning; if session
                // were null this step would be skipped.
                session?.handleAuth(sessionData)
                result
}
            else -> result
    }}

    suspend fun editProfile(editProfile: EditProfile): Result<Session> {
        val asyncRequest = suspend { profileService.editProfileAsync(editProfile) }
        val onSuccess: (Session) -> Session = { response -> response }
        return executeForResponse(onSuccess, asyncRequest)
    }

    suspend fun guestLogout(): Result<Unit> {
        // Unlike the other methods, the service call's return value is passed directly rather than
        // wrapped in a suspend lambda, using the single-argument form of executeForResponse.
        return executeForResponse(profileService.logoutGuestUser())
    }

    suspend fun sendPersonalData(): Result<SendPersonalDataResponse> {
        val sendPersonalDataCall = suspend { profileService.sendPersonalData() }
        val onSuccess: (SendPersonalDataResponse) -> SendPersonalDataResponse = { response -> response }
        return executeForResponse(onSuccess, sendPersonalDataCall)
    }
    suspend fun sendPersonalDataLessThanThreeMonth(sendPersonalData: SendPersonalData): Result<SendPersonalDataResponse> {
        val sendPersonalDataCall = suspend { profileService.sendPersonalDataLessThanThreeMonth(sendPersonalData) }
        val onSuccess: (SendPersonalDataResponse) -> SendPersonalDataResponse = { response -> response }
        return executeForResponse(onSuccess, sendPersonalDataCall)
    }


    /**
     * suspendUser and verifyCode reuse SendPersonalDataResponse as their response type.
     */
    suspend fun suspendUser(): Result<SendPersonalDataResponse> {
        val suspendUserCall = suspend { profileService.suspendUserAsync() }
        val onSuccess: (SendPersonalDataResponse) -> SendPersonalDataResponse = { response -> response }
        return executeForResponse(onSuccess, suspendUserCall)
    }
    suspend fun verifyCode(verifyCodeObj: VerifyCodeObject): Result<SendPersonalDataResponse> {
        val  verifyCodeCall = suspend { profileService.verifyCodeAsync(verifyCodeObj) }
        val onSuccess: (SendPersonalDataResponse) -> SendPersonalDataResponse = { response -> response }
        return executeForResponse(onSuccess, verifyCodeCall)
    }

    suspend fun contactUs(
        subject: String,
        message: String,
        deviceName: String,
        appVersion: String,
        file: File?
    ): Result<ContactUsResponse> {
        // Each text field goes as its own form-data part under a fixed key; these four parts are
        // shared by both branches below.
        val subjectRequestBody = MultipartBody.Part.createFormData("subject", subject)
        val messageRequestBody = MultipartBody.Part.createFormData("message", message)
        val deviceNameRequestBody = MultipartBody.Part.createFormData("deviceName", deviceName)
        val deviceVersionRequestBody = MultipartBody.Part.createFormData("appVersion", appVersion)
        // Inside run, name and this refer to the attached File; when file is null the elvis branch
        // calls the overload that takes no file part.
        return file?.run {
            var fileName = name
            // Arabic file names are sent as a timestamp-based name instead
            if (fileName.isArabic) {
                val extension = fileName.split(".")
                // The timestamp name keeps only the text between the first and second dot as the
                // extension, with the spaces as written. For example "ملف.png" becomes " <millis>
                // .png", and "ملف" becomes " <millis>".
                fileName = " " + System.currentTimeMillis() + extension.getOrNull(1)?.let { " .$it" }.orEmpty()
            }
            // The file is sent under the part name "file" with the possibly replaced name and a
            // wildcard media type, so no specific content type is declared for it.
            val requestBody = MultipartBody.Part
                .createFormData("file", fileName, RequestBody.create(MediaType.parse("*/*"), this))
            executeForResponse(
                { it },
                { profileService.contactUs(subjectRequestBody, messageRequestBody, deviceNameRequestBody, deviceVersionRequestBody, requestBody) })
        } ?: executeForResponse(
            { it },
            { profileService.contactUs(subjectRequestBody, messageRequestBody, deviceNameRequestBody, deviceVersionRequestBody) })
    }

}
