/*
 * Calls the endpoints that need a signed-in session, running each through the base class's
 * executeForResponse so results come back as Result values. Most methods pass two lambdas: one
 * that returns the decoded body unchanged and one that starts the service call.
 */
package com.norvofen.arabits.base.network

import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.auth.model.SetLoginSession
import com.norvofen.arabits.base.enregy.RedeemAccessCodeRequest
import com.norvofen.arabits.base.enregy.model.AccessCodeValidResponse
import com.norvofen.arabits.base.enregy.model.EnergyBar
import com.norvofen.arabits.base.enregy.model.RedeemAccessCodeResponse
import com.norvofen.arabits.base.utils.log
import com.norvofen.arabits.signup.model.SetLoginObject

internal class AuthenticatedRepository constructor(
    private var authenticatedService: AuthenticatedService,
    private var sessionController: SessionController,
    private val connectionUtil: DetectConnection,
) : BaseAuthenticatedRepository(sessionController, connectionUtil) {
    /**
     * The identity mapper keeps the SetLoginSession as the result. The service call sits in a
     * lambda, so it is made only when the base method invokes it.
     */
    suspend fun setLogin(setLoginObject: SetLoginObject): Result<SetLoginSession> {
        return executeForResponse(
            {
                it
            },
            {
                authenticatedService.setLogin(setLoginObject)
            })
    }

    /**
     * Unlike the other methods, this one starts the logout call here, before executeForResponse
     * runs, and passes its Deferred in directly.
     */
    suspend fun guestLogout(): Result<Unit?> {
        return executeForResponse(authenticatedService.logoutGuestUser())
    }

    suspend fun getEnergyBar(): Result<EnergyBar> {
        return executeForResponse({
            it
        },
            {
                authenticatedService.getEnergyBar()
            })
    }

    suspend fun isValidAccessCode(promcod: String): Result<AccessCodeValidResponse> {
        return executeForResponse({
            it
        },
            {
                // The parameter promcod is forwarded as the promoCode argument.
                authenticatedService.isValidAccessCode(promoCode = promcod)
            })
    }

    suspend fun redeemAccessCode(redeemAccessCodeReuest: RedeemAccessCodeRequest): Result<RedeemAccessCodeResponse> {
        return executeForResponse({
            it
        },
            {
                authenticatedService.redeemAccessCode(redeemAccessCodeReuest = redeemAccessCodeReuest)
            })
    }

    private fun log(message: String) {
        javaClass.simpleName.log(message)
    }
}
