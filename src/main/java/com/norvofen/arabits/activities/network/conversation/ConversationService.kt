/*
 * Retrofit GET for a list of conversation items at a path relative to the base URL.
 */
package com.norvofen.arabits.activities.network.conversation

import com.norvofen.arabits.activities.model.conversation.ConversationItem
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface ConversationService {
    /**
     * With encoded = true, a path like "a/b" stays two segments instead of becoming a%2Fb.
     */
    @GET("{path}")
    fun getConversationAsync(
        @Path("path", encoded = true) path: String): Deferred<List<ConversationItem>>
}
