/*
 * Fetches a conversation's items as a list by handing the ConversationService call to the base
 * repository's executeForResponse, which receives both the request and how to map its body.
 */
package com.norvofen.arabits.activities.network.conversation

import com.norvofen.arabits.activities.model.conversation.ConversationItem
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.BaseAuthenticatedRepository
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.Result

class ConversationRepository(
    private val service: ConversationService,
    sessionController: SessionController,
    connectionUtil: DetectConnection
) : BaseAuthenticatedRepository(sessionController, connectionUtil) {

    /**
     * The mapper { it } is the identity, so the service's list becomes the Result payload
     * unchanged.
     */
    suspend fun fetchConversation(path: String): Result<List<ConversationItem>> =
        executeForResponse({ it }, { service.getConversationAsync(path) })
}
