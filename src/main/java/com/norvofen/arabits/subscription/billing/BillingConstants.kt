/*
 * Holds the store product identifiers for the yearly and monthly subscriptions.
 */
package com.norvofen.arabits.subscription.billing

object BillingConstants {
    const val subscriptionSku = "yearly_subscription"
    const val subscriptionMonthlySku = "arabits_subscription_1_month"
}
