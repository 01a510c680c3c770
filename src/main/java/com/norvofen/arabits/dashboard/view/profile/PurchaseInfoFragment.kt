/*
 * Shows the user's subscriptions and lets them redeem an access code. On each resume the shared
 * SubscriptionViewModel is asked to fetch purchase info and three observers are attached. On pause
 * they are removed and the host activity's ViewModelStore is cleared. Incoming subscriptions are
 * split by status into an active-plus-cancelled list, sorted by end date, and an expired list;
 * each list feeds its own adapter, and banners and buttons are toggled to match. Pressing Done in
 * the code field validates the code; a valid code either sends a user without an email to sign-up
 * carrying the code, or redeems it and opens the congratulations screen.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.norvofen.arabits.R
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.enregy.RedeemAccessCodeRequest
import com.norvofen.arabits.base.enregy.model.AccessCodeStatus
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.utils.hideKeyboard
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.dashboard.model.SubscriptionStatus
import com.norvofen.arabits.dashboard.view.profile.Base.BaseProfileFragment
import com.norvofen.arabits.dashboard.view.profile.adapters.PurchaseInfoActiveAdapter
import com.norvofen.arabits.dashboard.view.profile.adapters.PurchaseInfoInactiveAdapterCancelled
import com.norvofen.arabits.dashboard.view.profile.adapters.PurchaseInfoInactiveAdapterExpired
import com.norvofen.arabits.signup.view.CongratsViewActivity
import com.norvofen.arabits.signup.view.SignUpActivity
import com.norvofen.arabits.subscription.SubscriptionViewModel
import com.norvofen.arabits.subscription.model.SubscriptionDetail
import com.norvofen.arabits.subscription.view.SubscribeActivity
import kotlinx.android.synthetic.main.fragment_purchase_info.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PurchaseInfoFragment : BaseProfileFragment(R.layout.fragment_purchase_info) {
    /**
     * Koin scopes this view model to the host activity, so other fragments of that activity share
     * the same instance.
     */
    internal val viewModel by sharedViewModel<SubscriptionViewModel>()
    /**
     * Each adapter is built lazily on first access, which happens in initList when it is attached
     * to its RecyclerView.
     */
    private val adapterActive by lazy { PurchaseInfoActiveAdapter() }
    private val adapterInactiveExpired by lazy { PurchaseInfoInactiveAdapterExpired() }
    private val adapterInactiveCancelled by lazy { PurchaseInfoInactiveAdapterCancelled() }

    override fun viewCreated() {
        initList()
        initListener()
        purchaseFragmentHeaderImageView.clipToOutline = true
        needLoginLT.setOnClickListener { moveToUpdateAccount() }
        purchaseFragmentSubscribeBTN.setOnClickListener {
            startActivity(Intent(context, SubscribeActivity::class.java))
        }
        needLoginLTActive.setOnClickListener { moveToUpdateAccount() }
        purchaseFragmentAccessCodeEv.addTextChangedListener(accessCodeWatcher)
        // Returning false for any action other than Done leaves that action to the default
        // handling; true marks Done as consumed.
        purchaseFragmentAccessCodeEv.setOnEditorActionListener { v, actionId, event ->
            if (actionId != EditorInfo.IME_ACTION_DONE)
                return@setOnEditorActionListener false
            else {
                hideKeyboard(v)
                // Only VALID, USED and NOTVALID lead to a UI change; any other status falls into
                // the empty else branch.
                viewModel.isValidPromoCode(v.text.toString(), resultCode = { accessCodeStatus ->
                    when (accessCodeStatus) {
                        AccessCodeStatus.VALID -> {
                            onValidAccessCode()
                        }

                        AccessCodeStatus.USED -> {
                            onUsedAccessCode()
                        }

                        AccessCodeStatus.NOTVALID -> {
                            onInvalidAccessCode()
                        }

                        else -> {}
                    }
                })
                true
            }
        }
    }

    fun moveToUpdateAccount() {
        startActivity(Intent(context, SignUpActivity::class.java))
    }

    /**
     * Observers are attached here and removed in onPause, so each resume registers them once
     * rather than stacking duplicates.
     */
    override fun onResume() {
        super.onResume()
        viewModel.fetchPurchaseInfo()
        setObservers()
        // A user with a non-null email counts as signed in, so both login prompts are hidden;
        // otherwise they keep their layout visibility.
        val user = viewModel.sessionController.getUser()
        if (user != null && user.email != null) {
            needLoginLT.visibility = View.GONE
            needLoginLTActive.visibility = View.GONE
        }
    }

    /**
     * Loading shows the loader, and both Success and Error hide it.
     */
    private val loadingObserver: Observer<BaseViewModel.BaseState> = Observer { state ->
        when (state) {
            BaseViewModel.BaseState.Loading -> showLoader()
            BaseViewModel.BaseState.Success -> showLoader(false)
            BaseViewModel.BaseState.Error -> showLoader(false)
            else -> {}
        }
    }
    /**
     * Any error, whatever its content, switches the screen to the no-subscription state with the
     * subscribe button.
     */
    private val subscriptionError: Observer<ErrorResult<*>> = Observer<ErrorResult<*>> { error ->
        show(purchaseFragmentActiveTextViewNoSubscriptionBanner, true)
        show(purchaseFragmentActiveTextViewNoSubscriptionSubTile, true)
        show(purchaseFragmentSubscribeBTN, true)
        show(purchaseFragmentHeaderContainerError, true)
    }
    private val subscriptionsObserver: Observer<List<SubscriptionDetail>> =
        Observer<List<SubscriptionDetail>> { list ->
            var activeList = list.filter { it.status == SubscriptionStatus.Active }
            var inactiveList = list.filter { it.status != SubscriptionStatus.Active }

            // Cancelled items stay in inactiveList as well, so a non-empty cancelledList also
            // makes inactiveList non-empty.
            var cancelledList = inactiveList.filter { it.status == SubscriptionStatus.Cancelled }
            var expiredList = inactiveList.filter { it.status == SubscriptionStatus.Expired }

            // Cancelled subscriptions are shown together with the active ones
            val activeAndCancelled = ArrayList<SubscriptionDetail>()
            activeAndCancelled.addAll(activeList)
            activeAndCancelled.addAll(cancelledList)

            // With nothing at all, the no-subscription banner, subtitle, error header and
            // subscribe button are shown.
            if (activeAndCancelled.isNullOrEmpty()&&inactiveList.isNullOrEmpty()) {
                show(purchaseFragmentHeaderContainerError, true)
                show(purchaseFragmentActiveTextViewNoSubscriptionBanner, true)
                show(purchaseFragmentActiveTextViewNoSubscriptionSubTile, true)
                show(purchaseFragmentSubscribeBTN, true)
            }else if (inactiveList.isNullOrEmpty() && !activeAndCancelled.isNullOrEmpty()) {
                show(purchaseFragmentHeaderContainerError, false)
                show(purchaseFragmentHeaderContainer, true)
                show(purchaseFragmentActiveRecycleView, true)
            }else if (activeAndCancelled.isNullOrEmpty() && !inactiveList.isNullOrEmpty()) {
                show(purchaseFragmentHeaderContainerError, true)
                show(purchaseFragmentActiveTextViewNoSubscriptionBanner, true)
                show(purchaseFragmentActiveTextViewNoSubscriptionSubTile, true)
                show(purchaseFragmentSubscribeBTN, true)
                showInactiveLists(expiredList)
            } else {
                show(purchaseFragmentHeaderContainerError, false)
                show(purchaseFragmentHeaderContainer, true)
                show(purchaseFragmentActiveTextViewNoSubscriptionBanner, false)
                show(purchaseFragmentActiveTextViewNoSubscriptionSubTile, false)
                show(purchaseFragmentSubscribeBTN, false)
                showInactiveLists(expiredList)
            }
            // Lists are submitted after the visibility branch on every update; an empty list
            // clears the adapter.
            adapterActive.submitList(activeAndCancelled.sortedBy { it.endDate })
            adapterInactiveExpired.submitList(expiredList)
        }

    private fun initListener() {
        purchaseIvClose.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun setObservers() {
        // The fragment itself is passed as the lifecycle owner for all three observers.
        viewModel.subscriptions.observe(this, subscriptionsObserver)
        viewModel.error.observe(this, subscriptionError)
        viewModel.state.observe(this, loadingObserver)
    }

    private fun setRemoveObservers() {
        viewModel.subscriptions.removeObserver(subscriptionsObserver)
        viewModel.error.removeObserver(subscriptionError)
        viewModel.state.removeObserver(loadingObserver)
    }

    /**
     * Only ever makes the expired header visible; it never hides it, so after being shown it stays
     * shown even when a later update has no expired items.
     */
    private fun showInactiveLists(
        expired: List<SubscriptionDetail>,
    ) {
        if (!expired.isNullOrEmpty()) {
            show(purchaseFragmentHeaderInactiveContainerExpired, true)
        }
    }

    private fun initList() {
        // Both lists use vertical, non-reversed linear layouts.
        purchaseFragmentActiveRecycleView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        purchaseFragmentActiveRecycleView.adapter = adapterActive
        // Consume all touches so the active list doesn't scroll on its own
        purchaseFragmentActiveRecycleView.setOnTouchListener { v, event -> true; }
        purchaseFragmentInactiveRecycleViewExpired.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        purchaseFragmentInactiveRecycleViewExpired.adapter = adapterInactiveExpired
    }

    /**
     * Observers are removed before the activity's ViewModelStore is cleared; viewModel is already
     * initialized, so this property keeps its existing instance afterwards.
     */
    override fun onPause() {
        super.onPause()
        setRemoveObservers()
        activity?.viewModelStore?.clear()
    }


    private val accessCodeWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        // Any edit hides the previous validation icon and error text, so a stale result never sits
        // next to changed input.
        override fun afterTextChanged(s: Editable?) {
            show(purchaseFragmentAccessCodeResultIv, false)
            show(purchaseFragmentErrorText, false)
        }
    }

    /**
     * The check icon is shown before branching on whether the user has an email.
     */
    internal fun onValidAccessCode() {
        show(purchaseFragmentAccessCodeResultIv, true)
        purchaseFragmentAccessCodeResultIv.setImageResource(R.drawable.ic_access_code_correct_white)
        // A null or blank email sends the user to sign-up, with the typed code under the
        // "RedeemCode" extra.
        if (viewModel.sessionController.getUser()?.email.isNullOrBlank()) {
            val intent = Intent(context, SignUpActivity::class.java)
            intent.putExtra(
                "RedeemCode",
                purchaseFragmentAccessCodeEv.text.toString()
            )
            context?.startActivity(intent)
        } else {

            // The redeem callback ignores the returned status and forwards only the duration to
            // the congratulations screen.
            viewModel.redeemAccessCode(
                RedeemAccessCodeRequest(
                    purchaseFragmentAccessCodeEv.text.toString()
                )
            ) { status, duration ->
                onContactUsSentSuccessfully(
                    getString(R.string.You_now_have_unlimitedfor
                    ) + "  ",
                    duration,
                    2000,
                    R.drawable.ic_confetti,
                    1
                )
            }
        }
    }

    /**
     * A used code shows the warning icon and the already-used message; no request is sent.
     */
    internal fun onUsedAccessCode() {
        show(purchaseFragmentAccessCodeResultIv, true)
        purchaseFragmentAccessCodeResultIv.setImageResource(R.drawable.ic_access_code_warning_white)
        show(purchaseFragmentErrorText, true)
        purchaseFragmentErrorText.text = getString(R.string.Code_already_used)
    }

    /**
     * An invalid code shows the wrong icon and the not-valid message.
     */
    internal fun onInvalidAccessCode() {
        show(purchaseFragmentAccessCodeResultIv, true)
        purchaseFragmentAccessCodeResultIv.setImageResource(R.drawable.ic_access_code_wrong_white)
        show(purchaseFragmentErrorText, true)
        purchaseFragmentErrorText.text = getString(R.string.Code_not_valid)
    }

    /**
     * Bundles message, duration, icon resource and timeout as extras for CongratsViewActivity; the
     * timeout is passed as a Long.
     */
    private fun onContactUsSentSuccessfully(
        message: String,
        duration: String,
        timeOut: Long,
        iconID: Int,
        stepsBack: Int
    ) {
        val intent = Intent(context, CongratsViewActivity::class.java)
        intent.putExtra("message", message)
        intent.putExtra("duration", duration)
        intent.putExtra("icon", iconID)
        intent.putExtra("timeOut", timeOut)
        startActivity(intent)
    }

}
