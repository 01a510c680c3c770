/*
 * Loads a conversation for a given path and publishes it to observers. The loading state is posted
 * first, then the repository is queried on the view model's coroutine scope. The list is posted
 * only when handleResult accepts the result and the result is a Success; otherwise the
 * conversation value is left unchanged.
 */
package com.norvofen.arabits.activities.view.conversation

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.norvofen.arabits.activities.model.conversation.ConversationItem
import com.norvofen.arabits.activities.network.conversation.ConversationRepository
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.network.Success
import kotlinx.coroutines.launch

class ConversationViewModel(private val repository: ConversationRepository, application: Application): BaseViewModel(application) {

    /**
     * Stays empty until the first accepted fetch, and each later accepted fetch replaces the whole
     * list.
     */
    val conversation: MutableLiveData<List<ConversationItem>> = MutableLiveData()

    fun fetchConversation(path: String){
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val conversationResult: Result<List<ConversationItem>> = repository.fetchConversation(path)
            if(handleResult(conversationResult)){
                if(conversationResult is Success){
                    conversation.postValue(conversationResult.data)
                }
            }
        }
    }

}
