/*
 * Lists subscription products and carries a chosen one through purchase and backend registration.
 * onCreate wires the close button, the list adapter and the view-model observers, then starts the
 * billing client. When the billing handler passes back a currency, the device country and that
 * currency are stored and products are requested; the products observer fills the adapter. A tap
 * on a product asks the billing handler to subscribe, and its purchase callback sends the
 * subscription to the backend, refreshes the token, marks the session subscribed and shows a
 * completion dialog that closes the screen.
 */
package com.norvofen.arabits.subscription.view

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.utils.LoadingDialog
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.subscription.SubscriptionViewModel
import com.norvofen.arabits.subscription.billing.BillingClientHandler
import com.norvofen.arabits.subscription.model.SubscriptionDetailsBody
import com.norvofen.arabits.utils.SmartLookAnalytics
import kotlinx.android.synthetic.main.activity_subscription.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class SubscribeActivity : BaseActivity(R.layout.activity_subscription) {


    private val loader: LoadingDialog? by lazy { LoadingDialog(this) }

    private var locale: String = ""
    private var currency: String = ""

    /**
     * The second lambda gets a currency string from the handler. On API 24 and up the country
     * comes from the first entry of the configuration's locale list, otherwise from the single
     * locale. These are the only places locale and currency are set, and the purchase path later
     * copies both onto the subscription body.
     */
    internal var billingHandler = BillingClientHandler(::onPurchaseUpdated, {
        locale=
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                this.resources.configuration.locales.get(0).country
            } else {
                this.resources.configuration.locale.country
            }
        currency = it
        vm.getProductsAsync(locale, currency)

    })

    /**
     * A purchase counts only when the flag is true and a body is present; any other mix just shows
     * a toast.
     */
    private fun onPurchaseUpdated(success: Boolean, sub: SubscriptionDetailsBody?) {
        if (success && sub != null) {
            onPurchaseUpdateBackendWithSubscription(sub)
            SmartLookAnalytics.purchaseEventCompleted("yearly_subscription")
        } else {
            displayToUser("Purchase unsuccessful")
        }
    }

    /**
     * Each step runs inside the previous callback: backend update, then token refresh. Only a
     * successful refresh sets the session flag and shows the dialog; a failed one shows a message
     * and keeps the screen open.
     */
    private fun onPurchaseUpdateBackendWithSubscription(sub: SubscriptionDetailsBody?) {
        sub?.currency = currency
        sub?.locale = locale
        sub?.let {
            vm.updateBackendWithSubscription(it) {
                vm.refreshToken { success ->
                    if (success) {
                        vm.sessionController.setIsSubscribe(true)
                        showHoorayDialog { exitActivity() }
                    } else {
                        displayToUser(
                            "Something went wrong, please try again later "
                        )
                    }
                }
            }
        }
    }

    internal fun showHoorayDialog(onFinished: () -> Unit) {
        SubscriptionCompletionDialog(this, onFinished).show()
    }


    private val productSubscriptionAdapter: ProductSubscriptionAdapter by lazy {
        ProductSubscriptionAdapter {
            // Ids are matched by substring with "year" tested first, so an id containing both logs
            // the yearly event. An id with neither logs nothing but still goes to the billing
            // handler.
            if (it._id.contains("year")) {
                SmartLookAnalytics.purchaseStartEvent("yearly_subscription")
            } else if (it._id.contains("month")) {
                SmartLookAnalytics.purchaseStartEvent("arabits_subscription_1_month")
            }
            billingHandler.subscribeToCourse(it)
        }
    }

    internal val vm by viewModel<SubscriptionViewModel>()


    private val subscriptionError = Observer<ErrorResult<*>> {

    }

    private val subscriptionsObserver = Observer<com.norvofen.arabits.subscription.model.SubscriptionProducts> {
        productSubscriptionAdapter.submitList(it.subscriptions)
    }

    /**
     * Loading shows the dialog, Success or Error dismisses it, and any other state leaves it
     * unchanged.
     */
    private val loadingObserver = Observer<BaseViewModel.BaseState> { baseState ->
        when (baseState) {
            BaseViewModel.BaseState.Loading -> {
               showLoader()
            }
            BaseViewModel.BaseState.Success, BaseViewModel.BaseState.Error -> {
                showLoader(false)
            }
            else -> {
            }
        }
    }


    /**
     * Billing setup comes last, so the product request its callback triggers reaches a LiveData
     * that is already observed and an adapter that is already attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setListeners()
        initList()
        setObservers()

        billingHandler.setupBillingClient(this)
    }

    private fun setObservers() {
        with(vm) {
            products.observe(this@SubscribeActivity, subscriptionsObserver)
            error.observe(this@SubscribeActivity, subscriptionError)
            state.observe(this@SubscribeActivity, loadingObserver)
        }
    }

    protected fun showLoader(show: Boolean = true) {
        if (show) {
            loader?.show()
        } else {
            loader?.dismiss()
        }
    }

    private fun initList() {
        activitySubscribeTileRecyclerView.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        activitySubscribeTileRecyclerView.adapter =
            productSubscriptionAdapter
    }


    private fun setListeners() {
        activitySubscribeCloseBtn?.setOnClickListener {
            onBackPressed()
        }
    }


    /**
     * Back, the close button and the finished dialog all end in exitActivity, which just finishes
     * this activity.
     */
    override fun onBackPressed() {
        exitActivity()
    }

    internal fun exitActivity() {
        finish()
    }

}
