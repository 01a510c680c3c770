/*
 * Tests a subscription purchase under Robolectric: a Backend account logs in through
 * SessionController, SubscribeActivity lists the products, and tapping a product goes through
 * BillingClient. A tap without an approved store purchase must leave Backend and the session
 * unsubscribed. An approved one must activate the subscription and refresh the session's tier.
 */
package com.norvofen.arabits.subscription.view

import com.android.billingclient.api.BillingClient
import com.norvofen.arabits.R
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.AuthImageLoader
import com.norvofen.arabits.login.Screen
import com.norvofen.arabits.login.model.LoginObject
import com.squareup.picasso.Picasso
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.Backend

/** Subscribe (J16): products from the backend, a purchase through the store, the backend told. */
@RunWith(RobolectricTestRunner::class)
class SubscribeJobTest {
    @Before
    fun startBackend() {
        Backend.start()
        Screen.forgetMessages()
    }

    @After
    fun stopApp() = stopKoin()

    @Test
    fun onlyAPurchaseTheStoreWasPaidForSubscribes() {
        // The returned user is the key for Backend.subscription lookups.
        val user = Backend.addAccount("buyer@example.com", "Buyer123!", "Omar", "5")
        val session = KoinJavaComponent.get(SessionController::class.java)
        // The session is signed in directly, with no login screen involved.
        runBlocking { session.attemptLogin(LoginObject("buyer@example.com", "Buyer123!")) }
        // The product images load through the Picasso that the splash screen installs.
        runCatching { Picasso.setSingletonInstance(KoinJavaComponent.get(AuthImageLoader::class.java).getPicasso()) }
        val screen = Screen(Robolectric.buildActivity(SubscribeActivity::class.java).setup().get())
        screen.awaitText("Yearly")

        // No store purchase has been approved yet, so this tap must fail and leave the
        // subscription inactive.
        screen.tap(R.id.itemSubscriptionCardViewContainer)
        screen.awaitText("Purchase unsuccessful")
        assertEquals("inactive", Backend.subscription(user))
        assertFalse(session.isSubscribe())

        // Backend knows the order and BillingClient is set to approve it, both before the second
        // tap.
        Backend.addStorePurchase("GPA.2041-7788", "yearly_subscription")
        BillingClient.approveNextPurchase("GPA.2041-7788")
        screen.tap(R.id.itemSubscriptionCardViewContainer)
        // The flag changes after the purchase is reported and the session is refreshed, so it is
        // awaited.
        Screen.await("the subscribed flag") { session.isSubscribe().takeIf { it } }
        assertEquals("active", Backend.subscription(user))
        assertEquals("the refreshed session carries the paid tier", "paid", session.getUser()?.tier)
        assertTrue("the completion dialog shows", ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
