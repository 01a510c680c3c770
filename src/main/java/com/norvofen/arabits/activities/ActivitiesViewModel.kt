/*
 * Drives one bit's question session. fetchBit loads the questions through ActivitiesRepository and
 * hands them to a lazily built ActivityHandler, whose LiveData the screen observes through the
 * pass-through properties below. Each answer goes back to the handler and, when energy allows, is
 * also submitted on its own. The handler calls back into this class when the activity is complete,
 * which posts the overall progress, and when dependent questions are missing, which fetches them
 * by topicID. fetchBit must therefore run first, since it stores topicID and initialises the
 * handler.
 */
package com.norvofen.arabits.activities

import android.app.Application
import android.util.Log
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.norvofen.arabits.activities.model.BitQuestionsResponse
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.SubmitAnswer
import com.norvofen.arabits.activities.model.result.BitProgressResponse
import com.norvofen.arabits.activities.network.ActivitiesRepository
import com.norvofen.arabits.activities.network.userprogress.UserProgressBodyObject
import com.norvofen.arabits.activities.util.ActivityHandler
import com.norvofen.arabits.activities.util.isValidActivity
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.base.utils.log
import com.norvofen.arabits.dashboard.model.BitInfoBundle
import com.norvofen.arabits.dashboard.model.activity.ActivityType
import kotlinx.coroutines.launch

class ActivitiesViewModel(
    private val activitiesRepository: ActivitiesRepository,
    var energyBarManger: EnergyBarManger, application: Application
) : BaseViewModel(application), ActivityHandler.ActivityCompletionListener,
    ActivityHandler.DependentQuestionsMissingListener {

    /**
     * Copied from the BitInfoBundle in fetchBit; null until then.
     */
    var duration: Int? = null
    private var topicID = ""
    /**
     * Correctness of the last submitted answer. It stays true until a submission happens and is
     * not changed when energy is zero or the manager is in final assessment.
     */
    var currentAnswer = true
    /**
     * Separate from energyBarManger.isFinalAssessment, which is the flag answeredQuestion actually
     * checks.
     */
    var isFinalAssessment = false
    /**
     * Selects the reinforcement endpoint in postProgress, so it must be set before the activity
     * completes.
     */
    var isReinforcement = false
    /**
     * Taken from the response in initQuestionHandler. When true, postProgress finishes without
     * publishing a result bundle.
     */
    private var isTest = false

    /**
     * Created on first access, with this instance as both its completion listener and its
     * missing-questions listener.
     */
    private val activityHandler by lazy {
        ActivityHandler(this, this)
    }

    // QUESTION HANDLING
    val totalQuestions: Int
        get() = activityHandler.getTotalQuestions()

    /**
     * These properties return the handler's own LiveData objects, so observers attached here see
     * every value the handler posts.
     */
    val currentQuestion: MutableLiveData<Question>
        get() = activityHandler.currentQuestion

    val currentQuestionType: MutableLiveData<ActivityType>
        get() = activityHandler.currentQuestionType

    val activityState: MutableLiveData<ActivityHandler.ActivityState>
        get() = activityHandler.activityState

    val progress: MutableLiveData<Map<Question, List<QuestionOption>>>
        get() = activityHandler.progress

    fun getNextQuestion() {
        activityHandler.incrementQuestion()
    }

    fun assessmentIsInProgress(): Boolean {
        return activityHandler.isInProgress()
    }

    /**
     * fetchBit writes the bundle's isTest into the response before calling this, so on that path
     * the bundle decides the mode.
     */
    fun initQuestionHandler(response: BitQuestionsResponse) {
        activityHandler.initializeWithActivity(response)
        isTest = response.isTest
    }

    /**
     * The handler always records the answer first; whether it is submitted and whether
     * currentAnswer changes depend on the energy checks below.
     */
    fun answeredQuestion(question: Question, answers: List<QuestionOption>) {
        activityHandler.answeredQuestion(question, answers)

        // With no energy left the shared notAllow flag is raised and nothing is sent to the
        // server.
        if (energyBarManger.isZeroEnergy()) {
            notAllow.postValue(true)
        } else if (!energyBarManger.isFinalAssessment) {
            val answer = activityHandler.generateSubmitObject(question, answers)
            submitProgress(answer)
            currentAnswer = answer.isCorrect
        }
    }

    /**
     * Invoked by the handler once the activity is finished; forwards straight to postProgress.
     */
    override fun onCompletedActivity(ticketID: String, body: UserProgressBodyObject) {
        postProgress(ticketID, body)
    }

    /**
     * Does nothing unless the handler reports an assessment in progress; otherwise the remaining
     * questions are marked as zero.
     */
    fun timedOut() {
        if (assessmentIsInProgress()) {
            log("TIMEOUT: Assessment was in progress")
            activityHandler.markRemainingQuestionsZero()
        }
    }

    // NETWORK HANDLING
    fun fetchBit(bitInfoBundle: BitInfoBundle) {
        // Stored before the request because fetchReinforcementQuestions later needs topicID.
        topicID = bitInfoBundle.topicID
        duration = bitInfoBundle.duration
        // Loading is posted before the coroutine starts, so the screen shows it at once.
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            activitiesRepository.fetchBit(
                bitInfoBundle.courseID,
                bitInfoBundle.lessonID,
                bitInfoBundle.topicID,
                bitInfoBundle.bitID
            )
                .apply {
                    val handledResult = handleResult(this@apply)
                    when {
                        handledResult -> {
                            get()?.let { response ->
                                if (response.isValidActivity()) {
                                    response.isTest = bitInfoBundle.isTest
                                    response.lessonType = bitInfoBundle.type
                                    initQuestionHandler(response)
                                    Log.d(this@launch.javaClass.simpleName, response.toString())
                                } else {
                                    contentNotAvailableException()
                                }
                            }
                        }
                        // Every ErrorResult ends in invalidResponseException; for error code 603
                        // the result is also passed to handleResult first.
                        this is ErrorResult<*> -> {
                            if (errorCode == 603) {
                                handleResult(this)
                            }
                            invalidResponseException()
                        }
                        else -> invalidResponseException()
                    }
                }
        }
    }

    override fun onMissingQuestionIDsFound(ids: List<String>) {
        fetchReinforcementQuestions(ids)
    }

    /**
     * A failure is only logged and the handler receives no call; a success with a null payload
     * also leaves the handler untouched.
     */
    private fun fetchReinforcementQuestions(questionIDs: List<String>) {
        viewModelScope.launch {
            activitiesRepository.fetchReinforcementQuestions(topicID, questionIDs).apply {
                when (this) {
                    is Success -> {
                        get()?.let { newQuestions ->
                            activityHandler.dependentQuestionsFetched(newQuestions)
                        }
                    }
                    is ErrorResult -> {
                        Log.d(
                            this@launch.javaClass.simpleName,
                            "Dependent Questions Network Call Exception: $errorMessage"
                        )
                    }
                }
            }
        }
    }

    private fun postProgress(ticketID: String, body: UserProgressBodyObject) {
        state.postValue(BaseState.Loading)
        // Cleared before the request so observers do not act on an earlier result while this one
        // is in flight.
        resultBundle.postValue(null)
        viewModelScope.launch {
            (if (!isReinforcement) {
                activitiesRepository.sendProgress(ticketID, body)
            } else {
                activitiesRepository.sendReinforcementProgress(ticketID, body)
            }).apply {
                val handledResult = handleResult(this)
                when {
                    handledResult -> {
                        when {
                            // In test mode the response body is not published, and the handler is
                            // only told that posting finished.
                            isTest -> {
                                activityHandler.postProgressComplete()
                            }
                            else -> {
                                get()?.let { response ->
                                    resultBundle.postValue(response)
                                    // Runs only when the response body is non-null, after the
                                    // result has been posted to resultBundle.
                                    activityHandler.postLearningProgressComplete()
                                }
                            }
                        }
                    }
                    else -> {
                        // Any unsuccessful handling posts the results error, and the outcome is
                        // logged either way.
                        skillNotFoundResponseException()
                    }
                }
                log(this@ActivitiesViewModel.javaClass.simpleName, "Posting user progress success: $handledResult")
            }
        }
    }

    /**
     * Fire-and-forget: the Boolean from handleResult is ignored, and nothing here waits on the
     * call or retries it.
     */
    private fun submitProgress(submitAnswer: SubmitAnswer) {
        viewModelScope.launch {
            activitiesRepository.submitAnswer(submitAnswer).apply {
                handleResult(this@apply)
            }
        }
    }

    /**
     * Posts Loading, then on success copies the refreshed status into the manager and republishes
     * it through energyBarMangerValue.
     */
    fun refreshEnergyBar() {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            energyBarManger.refreshEnergyStatus().apply {
                when {
                    // The branch runs when handling succeeds or the result is not an error. A null
                    // result or a null payload leaves the manager unchanged.
                    handleResult(this) || this !is ErrorResult -> {
                        this?.get()?.let {
                            // The manager stores a copy rather than the response object itself.
                            energyBarManger.set(it.copy())
                            energyBarMangerValue.postValue(energyBarManger)
                        }
                    }
                }
            }
        }
    }

    // DATA
    private fun <T> handleResult(result: ErrorResult<T>) {
        // Posts a copy of the failed result with its error code attached under the ErrorCode
        // bundle key, then switches state to Error.
        val errorResult = result.copy()
        errorResult.bundle = bundleOf(
            Pair(
                "ErrorCode",
                result.errorCode
            )
        )

        error.postValue(errorResult)
        state.postValue(BaseState.Error)
    }

    /**
     * The three helpers below differ only in their message. All use error code -1, unlike
     * ActivityError's defaults of 200 and an empty message.
     */
    private fun contentNotAvailableException() {
        activityError.postValue(
            ActivityError(
                -1,
                "No activities found, try another activity"
            )
        )
    }

    private fun skillNotFoundResponseException() {
        activityError.postValue(
            ActivityError(
                -1,
                "Something went wrong while fetching results"
            )
        )
    }

    private fun invalidResponseException() {
        activityError.postValue(
            ActivityError(
                -1,
                "Something went wrong, try another activity"
            )
        )
    }

    class ActivityError(val errorCode: Int = 200, val errorMessage: String = "")

    /**
     * Companion LiveData is shared by every instance and outlives any single view model, so a
     * posted value stays visible to later observers.
     */
    companion object {
        val decrease = MutableLiveData<Boolean>()
        val notAllow = MutableLiveData<Boolean>()
    }

    /**
     * Holds the same manager instance passed to the constructor, reposted after each successful
     * energy refresh.
     */
    val energyBarMangerValue = MutableLiveData<EnergyBarManger>()
    val resultBundle = MutableLiveData<BitProgressResponse?>()
    val activityError = MutableLiveData<ActivityError>()
}
