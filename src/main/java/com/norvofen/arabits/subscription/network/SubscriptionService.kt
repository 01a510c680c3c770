/*
 * Retrofit declarations of the subscription endpoints, each returning a Deferred that the
 * repository's request lambdas hand to executeForResponse. Paths are relative to the base URL
 * configured on the Retrofit instance.
 */
package com.norvofen.arabits.subscription.network

import com.norvofen.arabits.subscription.model.SubscriptionDetail
import com.norvofen.arabits.subscription.model.SubscriptionDetailsBody
import com.norvofen.arabits.subscription.model.SubscriptionProducts
import com.norvofen.arabits.subscription.model.SubscriptionStoreDetailsResponseObject

import kotlinx.coroutines.Deferred

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SubscriptionService {

    /**
     * Shares its path with getStoreDetailsAsync, so only the HTTP method decides which endpoint is
     * hit.
     */
    @POST("arabits-subscription")
    fun postSubscriptionSuccessAsync(@Body subscriptionDetailsBody: SubscriptionDetailsBody): Deferred<ResponseBody>

    @GET("arabits-subscription/purchaseInfo")
    fun getPurchaseInfoAsync(): Deferred<List<SubscriptionDetail>>

    @GET("arabits-subscription/products")
    fun getProductsAsync(@Query("locale") locale: String, @Query("currency") currency: String): Deferred<SubscriptionProducts>

    @GET("arabits-subscription")
    fun getStoreDetailsAsync(): Deferred<SubscriptionStoreDetailsResponseObject>

    @POST("arabits-subscription/restore")
    fun postRestoreAsync(@Body subscriptionDetailsBody: SubscriptionDetailsBody): Deferred<ResponseBody>

    /**
     * A POST with no body, where the order id travels only as the orderId query parameter.
     */
    @POST("arabits-subscription/ack")
    fun acknowledgeSubscriptionRecoveryAsync(@Query("orderId") orderID: String): Deferred<Any>
}
