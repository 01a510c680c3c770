/*
 * Wraps the three GuidedConversationService calls so each one runs through the base repository's
 * executeForResponse and comes back as a Result. Fetching, predicting and finishing all take a
 * path that is appended to the conversations endpoint. Every mapper is the identity, so the
 * payloads are the service's own response types.
 */
package com.norvofen.arabits.activities.network.guidedconversation

import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationFinishResponse
import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationResponse
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.BaseAuthenticatedRepository
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.Result
import okhttp3.MultipartBody

class GuidedConversationRepository(
        private val service: GuidedConversationService,
        sessionController: SessionController,
        connectionUtil: DetectConnection
) : BaseAuthenticatedRepository(sessionController, connectionUtil) {

    suspend fun fetchGuidedConversation(path: String): Result<GuidedConversationResponse> =
            executeForResponse({ it }, { service.getGuidedConversationAsync(path) })

    suspend fun finishConversation(path: String): Result<GuidedConversationFinishResponse> =
        executeForResponse({ it }, { service.finishConversationAsync(path) })

    /**
     * statementId and optionId may be null, in which case Retrofit leaves that query parameter
     * out; the audio part is sent on every call.
     */
    suspend fun predictNextSession(
        path: String,
        statementId: String?,
        optionId: String?,
        audioFile: MultipartBody.Part
    ): Result<GuidedConversationResponse> =
        executeForResponse({ it }, { service.predictAsync(path, statementId, optionId, audioFile) })

}
