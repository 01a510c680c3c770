/*
 * Declares Retrofit endpoints for access-code redemption and validation, the energy bar, guest
 * sign-out and set-login, each returning a Deferred that the caller awaits.
 */
package com.norvofen.arabits.base.network

import com.norvofen.arabits.base.auth.model.SetLoginSession
import com.norvofen.arabits.base.enregy.RedeemAccessCodeRequest
import com.norvofen.arabits.base.enregy.model.AccessCodeValidResponse
import com.norvofen.arabits.base.enregy.model.EnergyBar
import com.norvofen.arabits.base.enregy.model.RedeemAccessCodeResponse
import com.norvofen.arabits.signup.model.SetLoginObject
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface AuthenticatedService {

    @POST("arabits-subscription/accessCode/redeem")
    fun redeemAccessCode(@Body redeemAccessCodeReuest: RedeemAccessCodeRequest): Deferred<RedeemAccessCodeResponse>

    /**
     * The promo code is placed into the URL path segment, not sent in a body, so it must be a
     * valid path value.
     */
    @GET("arabits-subscription/accessCode/isValid/{PROMO_CODE}")
    fun isValidAccessCode(@Path("PROMO_CODE") promoCode: String): Deferred<AccessCodeValidResponse>

    @GET("energy-bits")
    fun getEnergyBar(): Deferred<EnergyBar>

    /**
     * The result type is Unit, so callers can only learn whether the sign-out succeeded or failed.
     */
    @POST("arabits-authenticate-irp/authenticate/api/users/sign-out/guest")
    fun logoutGuestUser(): Deferred<Unit>

    /**
     * The login object goes in the request body and the reply is read as a session.
     */
    @POST("arabits-authenticate-irp/authenticate/api/users/set-login")
    fun setLogin(@Body setLoginObject: SetLoginObject): Deferred<SetLoginSession>
}
