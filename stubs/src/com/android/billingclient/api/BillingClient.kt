// Stand-in for Google Play Billing, whose store service can't be had here. No store is behind it
// and it answers unpaid: every purchase fails with BILLING_UNAVAILABLE unless a test
// has called BillingClient.approveNextPurchase first. Product prices are in the currency of the
// device's country. Results arrive on the main thread, as from the store service.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Currency

object BillingResponseCode {
    const val OK = 0
    const val BILLING_UNAVAILABLE = 3
    const val ITEM_UNAVAILABLE = 4
}

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val priceCurrencyCode: String)

class Purchase(val sku: String, val orderId: String)

class BillingClient(
    private val context: Context,
    private val onPurchasesUpdated: (BillingResult, List<Purchase>?) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())

    fun startConnection(onSetupFinished: (BillingResult) -> Unit) {
        main.post { onSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /**
     * Details for each product asked for, priced in the currency of the device's country; a device
     * with no country has no store currency, so nothing is found.
     */
    fun querySkuDetails(skus: List<String>, onResult: (BillingResult, List<SkuDetails>) -> Unit) {
        val country = context.resources.configuration.locales.get(0).country
        val currency = if (country.isEmpty()) null
            else runCatching { Currency.getInstance(java.util.Locale("", country)).currencyCode }.getOrNull()
        main.post {
            if (currency == null) onResult(BillingResult(BillingResponseCode.ITEM_UNAVAILABLE), emptyList())
            else onResult(BillingResult(BillingResponseCode.OK), skus.map { SkuDetails(it, currency) })
        }
    }

    /**
     * Without an approval from a test the purchase fails; an approval is used up by one purchase.
     */
    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails): BillingResult {
        // The activity argument is ignored; the real client opens Google Play's purchase screen
        // from it.
        val orderId = approvedOrderId
        approvedOrderId = null
        val result = BillingResult(if (orderId == null) BillingResponseCode.BILLING_UNAVAILABLE else BillingResponseCode.OK)
        main.post { onPurchasesUpdated(result, orderId?.let { listOf(Purchase(skuDetails.sku, it)) }) }
        return result
    }

    companion object {
        private var approvedOrderId: String? = null

        /** For tests only: lets the next purchase succeed under the given order id. */
        fun approveNextPurchase(orderId: String) {
            approvedOrderId = orderId
        }
    }
}
