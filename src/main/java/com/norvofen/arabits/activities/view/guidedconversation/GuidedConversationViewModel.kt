/*
 * Runs the network calls of a guided conversation on viewModelScope and publishes their outcomes
 * through LiveData. fetchGuidedConversation posts the loaded conversation to conversation.
 * predictNextSession uploads the recorded WAV together with the statement and option ids, and
 * posts the reply to nextStepConversation. finishConversation only logs a success. Each result
 * first goes through the inherited handleResult, and data is posted only when that returns true
 * and the result is a Success.
 */
package com.norvofen.arabits.activities.view.guidedconversation

import android.app.Application
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationResponse
import com.norvofen.arabits.activities.model.guidedconversation.NextSession
import com.norvofen.arabits.activities.network.guidedconversation.GuidedConversationRepository
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Success

import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class GuidedConversationViewModel(
    private val repository: GuidedConversationRepository,
    application: Application
) : BaseViewModel(application) {

    val conversation: MutableLiveData<GuidedConversationResponse> = MutableLiveData()
    /**
     * Kept apart from conversation, so a prediction reply never overwrites the conversation that
     * was fetched at the start.
     */
    val nextStepConversation: MutableLiveData<GuidedConversationResponse> = MutableLiveData()

    fun fetchGuidedConversation(path: String) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = repository.fetchGuidedConversation(path)
            if (handleResult(result)) {
                if(result is Success) {
                    conversation.postValue(result.data)
                }
            }
        }
    }

    fun predictNextSession(nextSession: NextSession) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            // Nothing is sent when no audio file is recorded, and Loading gives way to Error.
            nextSession.audioFile?.let { audioFile ->
                val requestBody = RequestBody.create(MediaType.parse("audio/wav"), audioFile)
                // The file is sent as the multipart field audioFile under its own file name, with
                // a request body typed audio/wav.
                val fileToUpload = MultipartBody.Part.createFormData("audioFile", audioFile.name, requestBody)
                val result =
                    repository.predictNextSession(nextSession.nextPath, nextSession.statementId, nextSession.optionId, fileToUpload)
                // Only a handled Success is published. On a 404 ErrorResult the message is
                // replaced and the result is posted to error, while other failures post nothing
                // here.
                if (handleResult(result) && result is Success) {
                    if (result.data.hasPredicted()) {
                        // Stores the local path of the uploaded file on the predicted part of the
                        // reply before the reply is published.
                        result.data.getPredicted()?.wavFile = nextSession.audioFile?.path.toString()
                    }
                    nextStepConversation.postValue(result.data)
                } else {
                    if(result is ErrorResult) {
                        if (result.errorCode == 404) {
                            result.apply {
                                this.errorMessage = "Session Expired\n Restarting Conversation"
                            }
                            error.postValue(result)
                        }
                    }
                }
            } ?: state.postValue(BaseState.Error)
        }
    }

    /**
     * Unlike the other two calls, this one posts no Loading state, and a success is only logged.
     */
    fun finishConversation(path: String) {
        viewModelScope.launch {
            val result = repository.finishConversation(path)
            if (handleResult(result)) {
                if (result is Success) {
                    Log.d("Guided Conversation", "Success")
                }
            }
        }
    }
}
