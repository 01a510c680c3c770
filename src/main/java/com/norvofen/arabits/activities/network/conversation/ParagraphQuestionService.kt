/*
 * Retrofit GET for a single ParagraphQuestion at a path relative to the base URL.
 */
package com.norvofen.arabits.activities.network.conversation

import com.norvofen.arabits.activities.model.paragraphquestion.ParagraphQuestion
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface ParagraphQuestionService {
    /**
     * With encoded = true, slashes in path are kept as separators rather than escaped.
     */
    @GET("{path}")
    fun getParagraphQuestionAsync(
        @Path("path", encoded = true) path: String): Deferred<ParagraphQuestion>
}
