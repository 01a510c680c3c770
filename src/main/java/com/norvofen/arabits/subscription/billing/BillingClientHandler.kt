package com.norvofen.arabits.subscription.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.norvofen.arabits.subscription.model.SubscriptionDetailsBody
import com.norvofen.arabits.subscription.model.Subscriptions

/**
 * Talks to the store for the subscribe screen: once connected it reports the store currency of
 * the subscription products, buys the product a tile names, and reports each purchase as the body
 * the backend records (locale and currency are left to the caller).
 */
class BillingClientHandler(
    private val onPurchaseUpdated: (success: Boolean, sub: SubscriptionDetailsBody?) -> Unit,
    private val onCurrencyFound: (currency: String) -> Unit
) {
    private var billingClient: BillingClient? = null
    private var activity: Activity? = null

    /**
     * Must run before subscribeToCourse; until it does, client and activity are null and every
     * purchase fails at once.
     */
    fun setupBillingClient(activity: Activity) {
        this.activity = activity
        val client = BillingClient(activity, ::onPurchasesUpdated)
        billingClient = client
        // The currency is reported only when the connection succeeds and at least one product is
        // found; otherwise onCurrencyFound is never called.
        client.startConnection { result ->
            if (result.responseCode == BillingResponseCode.OK) {
                client.querySkuDetails(
                    listOf(BillingConstants.subscriptionSku, BillingConstants.subscriptionMonthlySku)
                ) { detailsResult, details ->
                    if (detailsResult.responseCode == BillingResponseCode.OK && details.isNotEmpty())
                        // The first product found decides the currency for both.
                        onCurrencyFound(details.first().priceCurrencyCode)
                }
            }
        }
    }

    /**
     * A product id naming a year or a month is bought as the yearly or monthly subscription; any
     * other id is asked of the store as it is.
     */
    fun subscribeToCourse(product: Subscriptions) {
        val client = billingClient
        val activity = activity
        if (client == null || activity == null) {
            onPurchaseUpdated(false, null)
            return
        }
        // Checked in this order, so an id containing both "year" and "month" is bought as yearly.
        val sku = when {
            product._id.contains("year") -> BillingConstants.subscriptionSku
            product._id.contains("month") -> BillingConstants.subscriptionMonthlySku
            else -> product._id
        }
        client.querySkuDetails(listOf(sku)) { result, details ->
            if (result.responseCode == BillingResponseCode.OK && details.isNotEmpty())
                // The purchase outcome comes later through onPurchasesUpdated, not here.
                client.launchBillingFlow(activity, details.first())
            else
                onPurchaseUpdated(false, null)
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // Only the first purchase in the update is reported; any others in the same list are
        // ignored.
        val purchase = purchases?.firstOrNull()
        if (result.responseCode == BillingResponseCode.OK && purchase != null)
            // Locale and currency stay null here for the caller to fill.
            onPurchaseUpdated(true, SubscriptionDetailsBody(purchase.sku, purchase.orderId, null, null))
        else
            onPurchaseUpdated(false, null)
    }
}
