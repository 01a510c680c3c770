package com.norvofen.arabits.subscription.util

import com.norvofen.arabits.subscription.model.SubscriptionStoreDetails
import com.norvofen.arabits.subscription.model.SubscriptionStoreDetailsResponseObject

/**
 * The record that changed last; a user with no store record has no latest subscription, and the
 * NoSuchElementException makes the request fail.
 */
fun SubscriptionStoreDetailsResponseObject.getUpdatedLatestSubscription(): SubscriptionStoreDetails =
    subscriptions.maxByOrNull { it.updatedAt } ?: throw NoSuchElementException("No store subscription")
