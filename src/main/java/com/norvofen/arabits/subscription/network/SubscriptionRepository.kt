/*
 * Wraps the subscription server calls as suspend functions that return Result. Each function hands
 * the inherited executeForResponse a SubscriptionService request lambda and a mapper. Most mappers
 * pass the response through unchanged, while the store status and recovery acknowledgement reshape
 * or drop it. The session and connectivity dependencies go only to the base class.
 */
package com.norvofen.arabits.subscription.network

import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.BaseAuthenticatedRepository
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.subscription.model.SubscriptionDetailsBody
import com.norvofen.arabits.subscription.model.SubscriptionProducts
import com.norvofen.arabits.subscription.model.SubscriptionStoreDetails
import com.norvofen.arabits.subscription.util.getUpdatedLatestSubscription

import okhttp3.ResponseBody

class SubscriptionRepository(
    private val service: SubscriptionService,
    sessionController: SessionController,
    connectionUtil: DetectConnection
) : BaseAuthenticatedRepository(sessionController, connectionUtil) {

    /**
     * The raw ResponseBody is passed through without being parsed.
     */
    suspend fun updateSubscription(subscriptionDetails: SubscriptionDetailsBody) = executeForResponse(
        mapper = { it },
        request = { service.postSubscriptionSuccessAsync(subscriptionDetails) }
    )

    suspend fun getPurchaseInfo() = executeForResponse(
        mapper = { it },
        request = { service.getPurchaseInfoAsync() })

    /**
     * The service yields a SubscriptionStoreDetailsResponseObject, and
     * getUpdatedLatestSubscription converts it into the SubscriptionStoreDetails this Result
     * carries.
     */
    suspend fun getStoreStatus(): Result<SubscriptionStoreDetails> = executeForResponse(
        mapper = { it.getUpdatedLatestSubscription() },
        request = { service.getStoreDetailsAsync() })

    /**
     * The empty mapper discards the server payload, so a success holds Unit rather than the
     * response.
     */
    suspend fun acknowledgeSubscriptionRecovery(orderId: String): Result<Any> = executeForResponse(
        mapper = { },
        request = { service.acknowledgeSubscriptionRecoveryAsync(orderId) }
    )

    /**
     * The locale argument is sent as the locale query parameter.
     */
    suspend fun getProductsAsync(locale: String, currency: String): Result<SubscriptionProducts> =
        executeForResponse(mapper = { it },
            request = { service.getProductsAsync(locale, currency) })

    /**
     * Takes the same body type as updateSubscription but sends it to the restore endpoint.
     */
    suspend fun postRestoreAsync(subscriptionDetails: SubscriptionDetailsBody): Result<ResponseBody> =
        executeForResponse(mapper = { it },
            request = { service.postRestoreAsync(subscriptionDetails) })
}
