/*
 * Base for view models that share one error LiveData and one state LiveData; subclasses pass each
 * network Result through handleResult, which publishes the outcome and returns whether the call
 * succeeded.
 */
package com.norvofen.arabits.base

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.network.Success

open class BaseViewModel(application: Application) : AndroidViewModel(application) {

    val error: MutableLiveData<ErrorResult<*>> = MutableLiveData()

    val state = MutableLiveData<BaseState>()

    enum class BaseState {
        Error, Loading, Success
    }

    /**
     * postValue lets this run on background threads, but posts made before the main thread runs
     * collapse, so observers may see only the last value.
     */
    fun <T> handleResult(result: Result<T>): Boolean {
        return when (result) {
            is Success -> {
                state.postValue(BaseState.Success)
                true
            }

            is ErrorResult -> {
                error.postValue(result)
                state.postValue(BaseState.Error)
                false
            }
        }
    }

    fun log(message: String) = Log.d(javaClass.simpleName, message)
}
