/*
 * ResultsViewModel loads an assessment's results summary and its question-and-answer list through
 * ActivitiesRepository and exposes them as LiveData. fetchResultsSummaryForAssessment stores the
 * activity ID and posts the score bundle. loadQuestions reuses that stored ID, so it should run
 * after the summary fetch. loadNextQuestion then steps through the list one question per call.
 * Failed or invalid results post ResultsState.Error, and fetches post Loading to the inherited
 * state.
 */
package com.norvofen.arabits.activities

import android.app.Application
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.norvofen.arabits.activities.network.ActivitiesRepository
import com.norvofen.arabits.activities.network.userprogress.QuestionAndAnswersBody
import com.norvofen.arabits.activities.util.isValid
import com.norvofen.arabits.base.BaseViewModel

import kotlinx.coroutines.launch

class ResultsViewModel(
    private val activitiesRepository: ActivitiesRepository,
    application: Application,
) : BaseViewModel(application) {
    /**
     * Points at the question last posted; loadQuestions resets it to -1 before the first advance.
     */
    private var currentQuestionIndex = 0
    private var questionsCount = 0
    private var score = 0
    /**
     * Written only by fetchResultsSummaryForAssessment; loadQuestions fetches with whatever value
     * is stored here.
     */
    private var activityID = ""
    private var questions: List<QuestionAndAnswersBody> = emptyList()

    private val _currentQuestion = MutableLiveData<QuestionAndAnswersBody>()
    val currentQuestion: LiveData<QuestionAndAnswersBody>
        get() = _currentQuestion

    private val _resultsState = MutableLiveData<ResultsState>()
    val activityState: LiveData<ResultsState>
        get() = _resultsState
    val resultBundle = MutableLiveData<Bundle>()

    enum class ResultsState {
        ResultsLoaded,
        EndReached,
        Error,
    }

    fun loadQuestions() {
        viewModelScope.launch {
            fetchResultsQnAAsync(activityID)?.let { qnaBodyList ->
                questions = qnaBodyList
                // start before the first question so loadNextQuestion posts index 0
                currentQuestionIndex = -1
                loadNextQuestion()
            }
        }
    }

    /**
     * With 3 questions, successive calls post indices 0, 1 and 2, and the fourth call posts
     * EndReached. Later calls keep incrementing and post EndReached again.
     */
    fun loadNextQuestion() {
        currentQuestionIndex++
        if (currentQuestionIndex < questions.size) {
            _currentQuestion.postValue(questions[currentQuestionIndex])
            _resultsState.postValue(ResultsState.ResultsLoaded)
        } else {
            _resultsState.postValue(ResultsState.EndReached)
        }
    }

    fun fetchResultsSummaryForAssessment(activityID: String) {
        this@ResultsViewModel.activityID = activityID
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val resultsSummaryResult = activitiesRepository.fetchActivityResultsSummary(activityID)
            if (handleResult(resultsSummaryResult)) {
                // If the result holds null, nothing is posted, neither a bundle nor Error.
                resultsSummaryResult.get()?.let { resultsSummary ->
                    if (resultsSummary.isValid()) {
                        this@ResultsViewModel.score = resultsSummary.score
                        this@ResultsViewModel.questionsCount = resultsSummary.totalNoOfQuestions
                        // The bundle carries the score and question total under fixed string keys,
                        // so readers must use the same spelling, including "Key_TYPE".
                        resultBundle.postValue(
                            bundleOf(
                                "KEY_CORRECT_ANSWERS" to score,
                                "KEY_TOTAL_QUESTIONS" to questionsCount,
                                "KEY_SKILLS" to resultsSummary.skills,
                                "Key_TYPE" to resultsSummary.testType
                            )
                        )
                    } else {
                        _resultsState.postValue(ResultsState.Error)
                    }
                }

            } else {
                _resultsState.postValue(ResultsState.Error)
            }
        }
    }

    /**
     * Returns the list only when handleResult accepts the result and the list is valid; otherwise
     * it returns null and loadQuestions leaves questions untouched.
     */
    private suspend fun fetchResultsQnAAsync(activityID: String): List<QuestionAndAnswersBody>? {
        state.postValue(BaseState.Loading)
        val qnaResult = activitiesRepository.fetchResultsQnAAsync(activityID)
        if (handleResult(qnaResult)) {
            qnaResult.get()?.let { qnaBodyList ->
                if (qnaBodyList.isValid()) {
                    return qnaBodyList
                } else {
                    _resultsState.postValue(ResultsState.Error)
                }
            }
        } else {
            _resultsState.postValue(ResultsState.Error)
        }
        return null
    }
}
