/*
 * Declares the Retrofit endpoints for profile and account actions: logging in, editing the
 * profile, emailing personal data, suspending the account, sending contact messages, changing the
 * password and signing out a guest. Each method posts to a path relative to the Retrofit base URL
 * and returns a Deferred that completes with the parsed response body, so callers await it inside
 * a coroutine. Request bodies are model objects serialised by the configured converter. The
 * contact form is instead sent as multipart parts that the caller builds.
 */
package com.norvofen.arabits.dashboard.view.profile.network

import com.norvofen.arabits.base.auth.model.Session
import com.norvofen.arabits.dashboard.view.profile.model.ChangePassword
import com.norvofen.arabits.dashboard.view.profile.model.ChangePasswordResponse
import com.norvofen.arabits.dashboard.view.profile.model.ContactUsResponse
import com.norvofen.arabits.dashboard.view.profile.model.EditProfile
import com.norvofen.arabits.dashboard.view.profile.model.SendPersonalData
import com.norvofen.arabits.dashboard.view.profile.model.SendPersonalDataResponse
import com.norvofen.arabits.dashboard.view.profile.model.VerifyCodeObject
import com.norvofen.arabits.signup.model.SetLoginObject
import kotlinx.coroutines.Deferred
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ProfileService {

    @POST("arabits-authenticate-irp/authenticate/api/users/set-login")
    fun setLogin(@Body setLoginObject: SetLoginObject): Deferred<Session>

    @POST("arabits-authenticate-irp/authenticate/api/users/edit-profile")
    fun editProfileAsync(@Body editProfileData: EditProfile): Deferred<Session>

    @POST("dashboard/me/sendUserDataToEmail")
    fun sendPersonalData(): Deferred<SendPersonalDataResponse>

    /**
     * Uses the same path as sendPersonalData but adds a SendPersonalData body, so the server
     * receives a JSON payload instead of an empty POST.
     */
    @POST("dashboard/me/sendUserDataToEmail")
    fun sendPersonalDataLessThanThreeMonth(@Body sendPersonalData: SendPersonalData): Deferred<SendPersonalDataResponse>

    /**
     * Posts the verification code to the suspend endpoint and reuses SendPersonalDataResponse as
     * its result type.
     */
    @POST("arabits-authenticate-irp/authenticate/api/users/suspend")
    fun verifyCodeAsync(@Body verifyCodeObject: VerifyCodeObject): Deferred<SendPersonalDataResponse>

    @Multipart
    @POST("dashboard/me/contactUs")
    fun contactUs(
        @Part subject: MultipartBody.Part,
        @Part message: MultipartBody.Part,
        @Part deviceOs: MultipartBody.Part,
        @Part appVersion: MultipartBody.Part,
        @Part file: MultipartBody.Part
    ): Deferred<ContactUsResponse>

    @Multipart
    @POST("dashboard/me/contactUs")
    fun contactUs(
        @Part subject: MultipartBody.Part,
        @Part message: MultipartBody.Part,
        @Part deviceOs: MultipartBody.Part,
        @Part appVersion: MultipartBody.Part
    ): Deferred<ContactUsResponse>

    @POST("arabits-auth-irp/auth/api/users/change-password")
    fun changePasswordAsync(@Body changePassword: ChangePassword): Deferred<ChangePasswordResponse>

    @POST("arabits-authenticate-irp/authenticate/api/users/suspend/email")
    fun suspendUserAsync(): Deferred<SendPersonalDataResponse>

    @POST("arabits-authenticate-irp/authenticate/api/users/sign-out/guest")
    fun logoutGuestUser(): Deferred<Unit>

}
