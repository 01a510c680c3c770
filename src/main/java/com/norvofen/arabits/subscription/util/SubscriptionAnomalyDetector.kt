/*
 * Fetches the store's subscription record in a background IO coroutine and acts on it. An on-hold
 * or recovered store state shows a dialog on the main thread. Otherwise an Active or Expired
 * status updates the session and is reported through the caller's callback. A recovered state is
 * also acknowledged to the repository in a second coroutine. Both coroutines are stored in one job
 * field, so only the one started last can be cancelled.
 */
package com.norvofen.arabits.subscription.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.norvofen.arabits.R
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.dashboard.model.SubscriptionStatus
import com.norvofen.arabits.dashboard.view.courses.SimpleDialog
import com.norvofen.arabits.subscription.model.SubscriptionStoreDetails
import com.norvofen.arabits.subscription.network.SubscriptionRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Uses the Activity to show dialogs and launch the store page; the repository comes from Koin
 * injection.
 */
class SubscriptionAnomalyDetector constructor(private val activity: Activity):
    KoinComponent {

    private var job: Deferred<Any?>? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    private val repo: SubscriptionRepository by inject()

    /**
     * Returns at once; the callback runs on an IO thread, and only when parse reaches its Active
     * or Expired branch.
     */
    fun checkSubscriptionStatus(session: SessionController, subscriptionStatusCallBack:  (isSubscribe: Boolean) -> Unit){
        job = scope.async {
            when (val data = repo.getStoreStatus()) {
                is Success -> {
                    data.get()?.let {
                        parse(it, session, subscriptionStatusCallBack)
                        return@async it
                    }
                }
                else -> {
                    // Every result that is not a Success is treated as an ErrorResult here, only
                    // to log its code and message.
                    val error = data as ErrorResult<SubscriptionStoreDetails?>
                    logIt("Subscription fetching failed\nErrorCode: ${error.errorCode}\nMessage: ${error.errorMessage}")
                }
            }
            // Reached on failure or when a Success carries null, so the deferred yields null and
            // the callback never runs.
            null
        }
    }

    private fun acknowledgeSubscriptionRecovered(orderId: String) {
        // Overwrites job, so a later abort targets this acknowledgement rather than the status
        // check.
        job = scope.async { repo.acknowledgeSubscriptionRecovery(orderId) }
    }

    private suspend fun parse(subscription: SubscriptionStoreDetails, session: SessionController, subscriptionStatusCallBack: (isSubscribe: Boolean) -> Unit) {
        // Store status 5 means the subscription is on hold, 1 means it has been recovered
        when {
            // Store states are checked before status, so storeStatus 5 with an Active status only
            // shows the dialog and leaves the session unchanged.
            subscription.storeStatus == 5 -> {
                showRedirectDialog(activity.getString(R.string.message_subscription_on_hold))
            }
            subscription.storeStatus == 1 -> {
                showInformationDialog(activity.getString(R.string.message_subscription_recovered))
                acknowledgeSubscriptionRecovered(subscription.orderId)
            }
            // A status matching none of these branches changes nothing and skips the callback.
            subscription.status == SubscriptionStatus.Active -> {
                session.setIsSubscribe(true)
                subscriptionStatusCallBack(true)
            }

            subscription.status == SubscriptionStatus.Expired -> {
                session.setIsSubscribe(false)
                subscriptionStatusCallBack(false)
            }
            }
        }

    private suspend fun showRedirectDialog(message: String) {
        // The caller runs on IO, but the dialog must be built and shown on the main thread.
        withContext(Dispatchers.Main) {
            SimpleDialog(
                context = activity,
                onOkClicked = { redirectToPlayStore() },
                onCancelClicked = {},
                title = "Subscription Error",
                message = message,
                okText = "Fix now",
                cancelText = "Do nothing",
                showNegativeButton = true,
            ).show()
        }
    }

    private suspend fun showInformationDialog(message: String) {
        withContext(Dispatchers.Main) {
            SimpleDialog(
                context = activity,
                onOkClicked = {},
                title = "Subscription Restored",
                message = message,
                okText = "Continue Learning",
                showNegativeButton = false,
            ).show()
        }
    }

    private fun redirectToPlayStore() {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=yearly_subscription&package=com.norvofen.arabits")
        // Opens the store's subscription page in whatever app handles the view intent.
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply { data = uri })
    }

    @Suppress("Unused")
    private fun abort() {
        // Cancels only while the job is still running; a finished or absent job is left as it is.
        job?.takeIf {
            it.isActive
        }?.let {
            it.cancel()
        }
    }

    private fun logIt(message: String) {
        Log.d(this.javaClass.simpleName, message);
    }
}
