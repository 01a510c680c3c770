/*
 * Loads a paragraph question for a path and publishes it through LiveData. fetchParagraph posts
 * the loading state, then calls the repository inside viewModelScope. It posts the data only when
 * BaseViewModel's handleResult accepts the result and the result is a Success.
 */
package com.norvofen.arabits.activities.view.paragraphquestion

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.norvofen.arabits.activities.model.paragraphquestion.ParagraphQuestion
import com.norvofen.arabits.activities.network.conversation.ParagraphQuestionRepository
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.network.Success

import kotlinx.coroutines.launch

class ParagraphQuestionViewModel(
    private val repository: ParagraphQuestionRepository,
    application: Application
) : BaseViewModel(application) {

    val paragraphQuestion = MutableLiveData<ParagraphQuestion>()

    fun fetchParagraph(path: String) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = repository.fetchConversation(path)
            // Any other outcome leaves paragraphQuestion unchanged, so observers keep its previous
            // value.
            if (handleResult(result) && result is Success)
                paragraphQuestion.postValue(result.data)
        }
    }
}
