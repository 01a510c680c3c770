/*
 * Declares the Retrofit endpoints for the activities feature as relative URLs under the dashboard
 * path, resolved against the Retrofit instance's base URL. Each method returns a kotlinx Deferred
 * and is not a suspend function. ActivitiesRepository starts these calls inside
 * executeForResponse. Every {name} placeholder must match the name in its @Path annotation
 * exactly, or Retrofit rejects the method when it builds the request.
 */
package com.norvofen.arabits.activities.network

import com.norvofen.arabits.activities.model.BitQuestionsResponse
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.SubmitAnswer
import com.norvofen.arabits.activities.model.SubmitResponse
import com.norvofen.arabits.activities.model.result.BitProgressResponse
import com.norvofen.arabits.activities.model.result.BitResultResponse
import com.norvofen.arabits.activities.network.userprogress.QuestionAndAnswersHistoryResponse
import com.norvofen.arabits.activities.network.userprogress.ResultsSummary
import com.norvofen.arabits.activities.network.userprogress.UserProgressBodyObject
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface BitsService {

    /**
     * Path names are case sensitive: the last segment is bound by "bitId", while the other three
     * use an "ID" suffix.
     */
    @GET("dashboard/me/courses/{courseID}/lessons/{lessonID}/topics/{topicID}/bits/{bitId}/questions")
    fun getQuestionsAsync(
        @Path("courseID") courseID: String,
        @Path("lessonID") lessonID: String,
        @Path("topicID") topicID: String,
        @Path("bitId") bitId: String
    ): Deferred<BitQuestionsResponse>

    @GET("dashboard/me/{activity_id}/resultSummary")
    fun fetchResultsSummaryAsync(@Path("activity_id") activityID: String): Deferred<ResultsSummary>

    @GET("dashboard/me/{activity_id}/history")
    fun fetchResultsQnAAsync(@Path("activity_id") activityID: String): Deferred<QuestionAndAnswersHistoryResponse>

    @POST("dashboard/me/progress/{ticket_id}")
    fun postUserProgress(
        @Path("ticket_id") ticketID: String, @Body body: UserProgressBodyObject
    ): Deferred<BitProgressResponse>

    /**
     * Takes both an activity and a ticket segment, and returns BitResultResponse rather than the
     * BitProgressResponse of postUserProgress.
     */
    @POST("dashboard/me/recommendations/submit/{activity_id}/{ticket_id}")
    fun postUserRecommendationProgress(
        @Path("activity_id") activityID: String, @Path("ticket_id") ticketID: String, @Body body: UserProgressBodyObject
    ): Deferred<BitResultResponse>

    /**
     * The configured converter serializes the question ID list into the request body, and the
     * topic is the only path segment.
     */
    @POST("dashboard/me/{topicID}/reinforcementQuestions")
    fun fetchReinforcementQuestionsAsync(
        @Path("topicID") topicID: String, @Body questionIDs: List<String>
    ): Deferred<List<Question>>

    @POST("dashboard/submit/answer")
    fun submitAnswer(@Body submitBody: SubmitAnswer): Deferred<SubmitResponse>
}
