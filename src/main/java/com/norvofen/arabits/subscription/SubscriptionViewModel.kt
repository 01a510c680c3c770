/*
 * Runs the subscription, restore, token-refresh and access-code requests for the screen and
 * reports each outcome either through LiveData or through a callback supplied by the caller. Five
 * of the seven public methods first post Loading to the inherited state. Each method then launches
 * a coroutine that calls the repository, the session controller or the energy bar manager. For
 * repository calls, the returned Result goes through handleResult, and only a true answer leads to
 * posted data or a true callback. The two access-code methods instead branch on the Result type
 * and turn it into an AccessCodeStatus.
 */
package com.norvofen.arabits.subscription

import android.app.Application
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.enregy.RedeemAccessCodeRequest
import com.norvofen.arabits.base.enregy.model.AccessCodeStatus
import com.norvofen.arabits.base.enregy.model.RedeemAccessCodeResponse
import com.norvofen.arabits.base.enregy.model.SubscribeItem
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.subscription.model.SubscriptionDetail
import com.norvofen.arabits.subscription.model.SubscriptionDetailsBody
import com.norvofen.arabits.subscription.model.SubscriptionProducts
import com.norvofen.arabits.subscription.network.SubscriptionRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

class SubscriptionViewModel(val repo: SubscriptionRepository, val sessionController: SessionController, val energyBarManger: EnergyBarManger, application: Application) : BaseViewModel(application) {
    /**
     * The mutable backing field is private, so only this class can post to it; observers get the
     * read-only subscriptions view below.
     */
    private val subscriptionsLiveData = MutableLiveData<List<SubscriptionDetail>>()
    val subscriptions: LiveData<List<SubscriptionDetail>> get() = subscriptionsLiveData
    private val productLiveData = MutableLiveData<SubscriptionProducts>()
    val products: LiveData<SubscriptionProducts> get() = productLiveData
    private val redeemAccessCodeResponse = MutableLiveData<SubscriptionProducts>()

    /**
     * The callback is invoked only with true, after handleResult accepts the result; on failure it
     * is never called and the error is only logged.
     */
    fun updateBackendWithSubscription(sub: SubscriptionDetailsBody, onUpdatedCallBack: (Boolean) -> Unit) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = repo.updateSubscription(sub)
            result.let { _result ->
                val s = handleResult(_result)
                logIt("Updating Backend with Subscription Status: $s")
                if (s) {
                    onUpdatedCallBack.invoke(true)
                    logIt("Response: " + result.get().toString())

                } else {
                    // Reached whenever handleResult returns false; the message and code of the
                    // ErrorResult are written to the log and go no further.
                    val errorResult = result as ErrorResult<ResponseBody>
                    logIt("Response: " + errorResult.errorMessage + ", code: " + errorResult.errorCode)

                }
            }
        }
    }

    /**
     * Runs in a new CoroutineScope on Dispatchers.IO rather than in viewModelScope, so the request
     * is not cancelled when the view model is cleared.
     */
    fun fetchPurchaseInfo() {
        state.postValue(BaseState.Loading)
        CoroutineScope(Dispatchers.IO).launch {
            val result = repo.getPurchaseInfo()
            Log.d(javaClass.simpleName, "Purchase: $result")
            result.let { subscriptionYield ->
                val data: List<SubscriptionDetail>? = subscriptionYield.get()
                val isSuccessful = handleResult(subscriptionYield)
                if (isSuccessful) {
                    state.postValue(BaseState.Success)
                    subscriptionsLiveData.postValue(data)
                }
            }
        }
    }

    /**
     * currency falls back to "AED" when omitted. On success only the products are posted; state is
     * not moved to Success here, unlike in fetchPurchaseInfo.
     */
    fun getProductsAsync(locale: String, currency: String = "AED") {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = repo.getProductsAsync(locale, currency)
            Log.d(javaClass.simpleName, "Purchase: $result")
            result.let { subscriptionProdYield ->
                val data = subscriptionProdYield.get()
                val isSuccessful = handleResult(subscriptionProdYield)
                if (isSuccessful) {
                    productLiveData.postValue(data)
                }
            }
        }
    }

    /**
     * Follows the same pattern as updateBackendWithSubscription: the callback gets true on
     * success, and a rejected result is only logged.
     */
    fun postRestoreAsync(sub: SubscriptionDetailsBody, onPurchaseRestoreCallBack: (Boolean) -> Unit) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result: Result<ResponseBody> = repo.postRestoreAsync(sub)
            Log.d(javaClass.simpleName, "Purchase: $result")
            result.let { subscriptionProdYield ->
                val isSuccessful: Boolean = handleResult(subscriptionProdYield)
                if (isSuccessful) {
                    onPurchaseRestoreCallBack.invoke(true)
                    logIt("Response: " + subscriptionProdYield.get().toString())
                } else {
                    val errorResult = subscriptionProdYield as ErrorResult<ResponseBody>
                    logIt("Response: " + errorResult.errorMessage + ", code: " + errorResult.errorCode)

                }
            }
        }
    }


    /**
     * Every log line is tagged with the runtime class's simple name.
     */
    private fun logIt(log: String) {
        Log.d(javaClass.simpleName, log)
    }

    // just the status of refresh token for the moment not the tokens
    fun refreshToken(refresh: (Boolean) -> Unit) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            // The stored refresh token and user are read from the session controller and passed
            // back into its refreshToken, which returns an Int status code.
            val statusCode: Int = sessionController.refreshToken(sessionController.getRefreshToken(), sessionController.getUser())
            // The callback gets true only when the refresh returns 205; any other status clears
            // the loading state and gets false.
            if (statusCode == 205) {
                refresh.invoke(true)
            } else {
                state.postValue(BaseState.Error)
                refresh.invoke(false)
            }
        }
    }

    /**
     * No Loading state is posted. Success gives VALID, an ErrorResult with code 409 gives USED,
     * any other ErrorResult gives NOTVALID, and a Result of neither type produces no callback.
     */
    fun isValidPromoCode(redeemCode: String, resultCode: (AccessCodeStatus)->Unit) {

        viewModelScope.launch {
            val result = energyBarManger.isValidPromoCode(redeemCode)
            if (result is Success) {
                resultCode.invoke(AccessCodeStatus.VALID)
            } else if (result is ErrorResult) {
                if (result.errorCode ==409)
                    resultCode.invoke(AccessCodeStatus.USED)
                else
                    resultCode.invoke(AccessCodeStatus.NOTVALID)
            }

        }
    }

    /**
     * Maps results the same way as isValidPromoCode, with a second callback argument. On VALID it
     * carries a subscription duration. On USED or NOTVALID it is an empty string.
     */
    fun redeemAccessCode(redeemAccessCodeRequest: RedeemAccessCodeRequest,resultCode: (AccessCodeStatus, String)->Unit) {
        viewModelScope.launch {
            val result = energyBarManger.redeemAcccessCode(redeemAccessCodeRequest)
            if (result is Success) {
                // The token is refreshed after a successful redeem; the code is consumed whatever
                // the refresh returns, so VALID is reported either way.
                sessionController.refreshToken()
                val redeemAccessCodeResponse = result.data as RedeemAccessCodeResponse
                // Only the first entry of the subscriptions list is read, so its duration is the
                // one reported to the caller.
                val subscription: SubscribeItem = redeemAccessCodeResponse.subscriptions[0]
                resultCode.invoke(AccessCodeStatus.VALID, subscription.duration)

            } else if (result is ErrorResult) {
                if (result.errorCode ==409)
                    resultCode.invoke(AccessCodeStatus.USED, "")
                else
                resultCode.invoke(AccessCodeStatus.NOTVALID, "")
            }
        }
    }

}
