/*
 * Loads one ParagraphQuestion for a given path by handing the ParagraphQuestionService call to the
 * base repository's executeForResponse, which receives both the request and a mapper.
 */
package com.norvofen.arabits.activities.network.conversation

import com.norvofen.arabits.activities.model.paragraphquestion.ParagraphQuestion
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.BaseAuthenticatedRepository
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.Result

class ParagraphQuestionRepository(
    private val service: ParagraphQuestionService,
    sessionController: SessionController,
    connectionUtil: DetectConnection
) : BaseAuthenticatedRepository(sessionController, connectionUtil) {

    /**
     * The identity mapper { it } returns the service's ParagraphQuestion as the Result payload
     * without conversion.
     */
    suspend fun fetchConversation(path: String): Result<ParagraphQuestion> =
        executeForResponse({ it }, { service.getParagraphQuestionAsync(path) })
}
