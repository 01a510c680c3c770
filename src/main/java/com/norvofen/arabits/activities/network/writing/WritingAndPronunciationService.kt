package com.norvofen.arabits.activities.network.writing

import com.norvofen.arabits.activities.model.pronounce.PronunciationResponse
import kotlinx.coroutines.Deferred
import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Speech scoring and handwriting recognition. Both take the learner's file as the multipart part
 * "file" and the expected text as a query parameter.
 */
interface WritingAndPronunciationService {

    /**
     * The pronunciation call also sends the locale as a query parameter; the caller awaits the
     * Deferred for the result.
     */
    @Multipart
    @POST("pronunciation/predict")
    fun predict(
        @Query("text") text: String,
        @Query("locale") locale: String,
        @Part file: MultipartBody.Part
    ): Deferred<PronunciationResponse>

    /**
     * Unlike the pronunciation call, this one sends no locale.
     */
    @Multipart
    @POST("writing/predict")
    fun predictWriting(
        @Query("text") text: String,
        @Part file: MultipartBody.Part
    ): Deferred<WritingPrediction>
}
