/*
 * Declares the guided-conversation POST endpoints, each built from the template
 * conversations{path}. The template has no slash before {path}, so callers must include the
 * leading slash themselves: "/42" gives conversations/42.
 */
package com.norvofen.arabits.activities.network.guidedconversation

import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationFinishResponse
import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationResponse
import kotlinx.coroutines.Deferred
import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface GuidedConversationService {
    @POST("conversations{path}")
    fun getGuidedConversationAsync(
        @Path("path", encoded = true) path: String
    ): Deferred<GuidedConversationResponse>

    @Multipart
    @POST("conversations{path}")
    fun predictAsync(
        @Path("path", encoded = true) path: String,
        @Query("statementId") statementId: String?,
        @Query("optionId") optionId: String?,
        @Part audioFile: MultipartBody.Part
    ): Deferred<GuidedConversationResponse>

    @POST("conversations{path}")
    fun finishConversationAsync(
        @Path("path", encoded = true) path: String,
    ): Deferred<GuidedConversationFinishResponse>
}
