/*
 * Wraps BitsService calls for bit questions, result summaries, answer history, progress posts,
 * reinforcement questions and answer submission, each returning a Result. Every method passes
 * executeForResponse, from BaseAuthenticatedRepository, two lambdas: a mapper for the response
 * body and a block that starts the Deferred service call. The session controller and connection
 * checker given to the constructor go only to the base class and are not used here. Only fetchBit
 * can skip the network, and only when mock is set.
 */
package com.norvofen.arabits.activities.network

import com.norvofen.arabits.activities.model.BitQuestionsResponse
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.SubmitAnswer
import com.norvofen.arabits.activities.model.SubmitResponse
import com.norvofen.arabits.activities.model.result.BitProgressResponse
import com.norvofen.arabits.activities.network.userprogress.QuestionAndAnswersBody
import com.norvofen.arabits.activities.network.userprogress.ResultsSummary
import com.norvofen.arabits.activities.network.userprogress.UserProgressBodyObject
import com.norvofen.arabits.activities.network.userprogress.toQnA
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.BaseAuthenticatedRepository
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.network.Success

class ActivitiesRepository(
    private val bitsService: BitsService,
    sessionController: SessionController,
    connectionUtil: DetectConnection
) : BaseAuthenticatedRepository(sessionController, connectionUtil) {

    /**
     * When true, fetchBit returns the canned MockActivitiesResponse wrapped in Success and never
     * calls the service.
     */
    private var mock = false

    suspend fun fetchBit(courseID: String, lessonID: String, topicID: String, bitID: String): Result<BitQuestionsResponse> =
        if (mock) {
            Success(MockActivitiesResponse.getMock())
        } else {
            // The identity mapper { it } passes the decoded BitQuestionsResponse through
            // unchanged, and the four IDs fill the URL path segments in their declared order.
            executeForResponse({ it }, {
                bitsService.getQuestionsAsync(courseID, lessonID, topicID, bitID)
            })
        }

    suspend fun fetchActivityResultsSummary(activityID: String): Result<ResultsSummary> =
        executeForResponse({ it }, {
            bitsService.fetchResultsSummaryAsync(activityID)
        })

    /**
     * The service returns a QuestionAndAnswersHistoryResponse here, and toQnA turns it into the
     * list of QuestionAndAnswersBody items this method promises.
     */
    suspend fun fetchResultsQnAAsync(activityID: String): Result<List<QuestionAndAnswersBody>> =
        executeForResponse({ it.toQnA() }, {
            bitsService.fetchResultsQnAAsync(activityID)
        })

    suspend fun sendProgress(ticketID: String, body: UserProgressBodyObject): Result<BitProgressResponse> =
        executeForResponse({ it }, {
            bitsService.postUserProgress(ticketID, body)
        })

    /**
     * Posts through the same postUserProgress endpoint and body type as sendProgress, so the two
     * calls differ only in name.
     */
    suspend fun sendReinforcementProgress(ticketID: String, body: UserProgressBodyObject): Result<BitProgressResponse> =
        executeForResponse({ it }, {
            bitsService.postUserProgress(ticketID, body)
        })

    /**
     * questionIDs go out as the POST body, not in the URL.
     */
    suspend fun fetchReinforcementQuestions(topicID: String, questionIDs: List<String>): Result<List<Question>> =
        executeForResponse({ it }, {
            bitsService.fetchReinforcementQuestionsAsync(topicID, questionIDs)
        })

    suspend fun submitAnswer(answer: SubmitAnswer): Result<SubmitResponse> =
        executeForResponse({ it }, {
            bitsService.submitAnswer(answer)
        })
}
