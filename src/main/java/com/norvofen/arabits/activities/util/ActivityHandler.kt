/*
 * Runs one bit of quiz questions: it takes a BitQuestionsResponse, posts each question through
 * LiveData, records answers in an AnswersTracker, and decides at the end whether to report
 * completion or start a second round built from the wrongly answered questions. Callers first call
 * initializeWithActivity, then answeredQuestion followed by incrementQuestion for each question.
 * incrementQuestion waits for the pending answer record and picks the next question by the number
 * of answers so far. A separate pool of original questions, topped up through the
 * missing-dependents listener, supplies the improvement round. Results go to
 * ActivityCompletionListener and activityState.
 */
package com.norvofen.arabits.activities.util

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.norvofen.arabits.activities.model.Answer
import com.norvofen.arabits.activities.model.BitQuestionsResponse
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.SubmitAnswer
import com.norvofen.arabits.activities.model.areAllCorrect
import com.norvofen.arabits.activities.model.getDummyTimeoutAnswer
import com.norvofen.arabits.activities.model.makeCopy
import com.norvofen.arabits.activities.network.cache.CacheUtility
import com.norvofen.arabits.activities.network.userprogress.AnswerStatus
import com.norvofen.arabits.activities.network.userprogress.UserProgressBodyObject
import com.norvofen.arabits.dashboard.model.LessonType
import com.norvofen.arabits.dashboard.model.activity.ActivityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.KoinComponent

/**
 * Most members read lateinit fields that initializeWithActivity sets, so they throw if called
 * before it; isInitialized and isInProgress can be checked first.
 */
class ActivityHandler (
    private val listener: ActivityCompletionListener,
    private val dependentQuestionsMissingListener: DependentQuestionsMissingListener
) : KoinComponent {

    private val progressTracker = UserProgressHandler()
    /**
     * Resolved from Koin on first use, not at construction.
     */
    private val cacher: CacheUtility by lazy {
        getKoin().get<CacheUtility>()
    }
    private lateinit var questions: List<Question>
    private lateinit var bitID: String
    private lateinit var answersTracker: AnswersTracker
    /**
     * Replaced with a new tracker's LiveData on every initQuestions call, so observers have to
     * re-read it once an improvement round starts.
     */
    lateinit var progress: MutableLiveData<Map<Question, List<QuestionOption>>>
    /**
     * When true, the next completion ends the activity instead of starting another round.
     */
    private var improvementQuestionsStarted = false
    private lateinit var topicID: String
    private lateinit var ticketID: String
    private var isTest: Boolean = false
    private var lessonType = LessonType.Learn
    val currentQuestion: MutableLiveData<Question> = MutableLiveData()
    val currentQuestionType: MutableLiveData<ActivityType> = MutableLiveData()
    val activityState: MutableLiveData<ActivityState> = MutableLiveData()
    /**
     * One-based number of the question most recently posted; shown as the numerator of
     * getQuestionsNumber.
     */
    private var localQuestionCounter = 0
    /**
     * Holds the latest answer record so incrementQuestion can wait for it before counting answers.
     */
    private var pendingAnswerUpdateJob: Deferred<Unit>?=null

    /**
     * Pool searched by qID when building the improvement round; it also holds dependent questions
     * fetched later.
     */
    private var originalQuestions :ArrayList<Question> = arrayListOf()

    /**
     * The original-question pool is filled on a background coroutine, so it may still be empty
     * when this returns; the first question is posted before Loaded.
     */
    fun initializeWithActivity(questionsResponse: BitQuestionsResponse): Boolean {
        activityState.postValue(ActivityState.Loading)
        initializeOriginalQuestionsCollection(questionsResponse)
        initStates(questionsResponse)
        initQuestions(questionsResponse.data.questions)
        cacher.cacheAllAssetsAsync(questionsResponse)
        // Must come after initStates, which clears the flag; a mini bit therefore ends after one
        // pass with no improvement round.
        improvementQuestionsStarted = questionsResponse.data.isMiniBit
        activityState.postValue(ActivityState.Loaded)
        // False for a blank ticket ID or an empty question list, even though the state was already
        // posted as Loaded.
        return questionsResponse.ticketID.isNotBlank() && questions.isNotEmpty()
    }

    private fun initStates(questionsResponse: BitQuestionsResponse) {
        improvementQuestionsStarted = false
        bitID = questionsResponse.data.bitID
        topicID = questionsResponse.data.topicID
        ticketID = questionsResponse.ticketID
        this.isTest = questionsResponse.isTest
        this.lessonType = questionsResponse.lessonType
    }

    /**
     * Each call starts a fresh tracker, so the answer count, and with it the next question index,
     * restarts at zero.
     */
    private fun initQuestions(questionsList: List<Question>) {
        answersTracker = AnswersTracker()
        progressTracker.answersTracker = answersTracker
        progress = answersTracker.progressLiveData
        this.questions = questionsList
        questionsList.firstOrNull()?.let { updateQuestion(it) }
    }

    /**
     * Answers for any question other than the one currently posted are ignored. The record is made
     * off the main thread, and the Deferred is kept for incrementQuestion.
     */
    fun answeredQuestion(question: Question, answers: List<QuestionOption>) {
        val current = currentQuestion.value ?: return
        if (question.id == current.id) {
            pendingAnswerUpdateJob = CoroutineScope(Dispatchers.IO).async {
                answersTracker.answeredQuestion(current, answers)
            }
        }
    }

    /**
     * By default the result is correct only if every chosen option is correct; for example,
     * options marked correct and incorrect give false. Some question types replace this rule
     * below.
     */
    fun generateSubmitObject(question: Question, answerList: List<QuestionOption>): SubmitAnswer {
        val answers = mutableListOf<Answer>()
        var areAllCorrect = true
        for (answer in answerList) {
            answers.add(Answer(answer.id))
            areAllCorrect = areAllCorrect && answer.isCorrect
        }
        // For ordering types, correctness depends on the question's own flag, not on the flags of
        // the individual options.
        if (question.questionType == ActivityType.RearrangeWords || question.questionType == ActivityType.RearrangeLetters ||
            question.questionType == ActivityType.Rearrange || question.questionType == ActivityType.Order) {
            areAllCorrect = question.isAnsweredCorrectly
        }

        // For drag-and-drop types the list-level areAllCorrect extension decides.
        if (question.questionType == ActivityType.Dragdrop4x1 || question.questionType == ActivityType.Dragdrop4x4) {
            areAllCorrect = answerList.areAllCorrect()
        }

        return SubmitAnswer(
            ticketID,
            topicID,
            bitID,
            question.qID,
            answers,
            areAllCorrect
        )
    }

    /**
     * runBlocking inside the IO coroutine lets the wait for the pending answer finish before the
     * answer count is read.
     */
    fun incrementQuestion() {
        CoroutineScope(Dispatchers.IO).launch{
            runBlocking {
                pendingAnswerUpdateJob?.await()
                // The next index equals the number of recorded answers: with 10 questions and 10
                // answers, 10 >= 10 completes the activity.
                val nextIndex = answersTracker.answersSize
                if (nextIndex >= questions.size) {
                    localQuestionCounter = 0
                    activityComplete()
                } else {
                    updateQuestion(questions[nextIndex])
                }
            }
        }
    }

    /**
     * Tests and revision lessons report the raw progress body. Other lessons report total progress
     * only when there are no wrong answers or the improvement round has already run; otherwise
     * they save progress and start that round.
     */
    private fun activityComplete() {
        val progress = progressTracker.getUserProgressBody(bitID, topicID, isTest)
        if (!isTest && lessonType != LessonType.Revision) {
            val wrongQuestions = answersTracker.getWrongQuestionIDs()
            if (improvementQuestionsStarted || wrongQuestions.isEmpty()) {
                val newProgress = progressTracker.getTotalProgress(progress)
                listener.onCompletedActivity(ticketID, newProgress)
                activityState.postValue(ActivityState.AllQuestionsAnswered)
                progressTracker.clearProgress()
                cacher.clearAll()
            } else {
                // Wrong answers get a second round, preceded by the questions they depend on
                startImprovementQuestions(wrongQuestions)
                progressTracker.saveProgress(progress)
            }
        } else {
            listener.onCompletedActivity(ticketID, progress)
            activityState.postValue(ActivityState.AllTestQuestionsAnswered)
        }
    }

    /**
     * Each wrong question is preceded by those of its dependents found in the pool. For example,
     * wrong q3 that depends on q1 gives [q1, q3]. IDs missing from the pool are dropped, so if
     * none resolve the round is empty and no question is posted.
     */
    private fun startImprovementQuestions(wrongQuestions: List<String>) {
        val improvementQuestions = ArrayList<Question>()
        wrongQuestions.forEach {wrongId ->
            val original = getOriginalQuestionByID(wrongId)
            original?.let { question ->
                val dependentQuestions = question.dependentQuestions?.mapNotNull { getOriginalQuestionByID(it) }
                dependentQuestions?.let {
                    improvementQuestions.addAll(dependentQuestions)
                }
                improvementQuestions.add(question)
            }
        }

        initQuestions(improvementQuestions)
        // Set after initQuestions so the next completion of this round finishes the activity.
        improvementQuestionsStarted = true
    }

    /**
     * Counter 2 with 10 questions becomes 3 and the number shown is "3/10".
     */
    private fun updateQuestion(question: Question) {
        localQuestionCounter++
        question.isTest = isTest
        question.questionNumber = getQuestionsNumber()
        currentQuestion.postValue(question)
        currentQuestionType.postValue(question.questionType)
    }

    /**
     * Every unanswered question from the current answer count onward is marked as timed out and
     * given a dummy answer, then completion runs as usual.
     */
    fun markRemainingQuestionsZero() {
        CoroutineScope(Dispatchers.IO).launch {
            runBlocking {
                var nextIndex = answersTracker.answersSize
                val totalQuestions = questions.size
                while (nextIndex < totalQuestions) {
                    Log.d(this.javaClass.simpleName,"Total Questions : $totalQuestions, nextIndex: $nextIndex")
                    questions[nextIndex].apply {
                        answerStatus = AnswerStatus.timeout
                    }
                    answersTracker.answeredQuestion(questions[nextIndex],
                        listOf(getDummyTimeoutAnswer())
                    )
                    // Re-reading the tracker's count moves the loop forward; the loop ends once
                    // every question has an answer.
                    nextIndex = answersTracker.answersSize
                }
                activityComplete()
            }
        }
    }

    fun getTotalQuestions(): Int = questions.size

    fun getQuestionsNumber(): String = "$localQuestionCounter/${getTotalQuestions()}"

    /**
     * The last two states are posted only by postProgressComplete and
     * postLearningProgressComplete, after the caller has handled the progress update.
     */
    enum class ActivityState {
        Loading,
        Loaded,
        AllQuestionsAnswered,
        AllTestQuestionsAnswered,
        FinishedLearningWithProgressUpdated,
        FinishedWithProgressUpdated
    }

    fun postProgressComplete() {
        activityState.postValue(ActivityState.FinishedWithProgressUpdated)
    }

    fun postLearningProgressComplete() {
        activityState.postValue(ActivityState.FinishedLearningWithProgressUpdated)
    }

    /**
     * True while fewer answers are recorded than there are questions in the current round.
     */
    fun isInProgress() = isInitialized() && questions.size > answersTracker.answersSize

    fun isInitialized() = ::questions.isInitialized && ::answersTracker.isInitialized

    /**
     * Matches on qID, not id, and returns the first match.
     */
    private fun getOriginalQuestionByID(qID: String): Question? {
        return originalQuestions.firstOrNull { it.qID == qID }
    }

    interface ActivityCompletionListener {
        fun onCompletedActivity(ticketId: String, progress: UserProgressBodyObject)
    }

    /**
     * Collects every dependent ID named by the copied questions and removes the ones present in
     * the pool. Any IDs left are passed to the listener to fetch, and the results come back
     * through dependentQuestionsFetched.
     */
    private fun initializeOriginalQuestionsCollection(questionsResponse: BitQuestionsResponse) {
        CoroutineScope(Dispatchers.IO).launch {
            originalQuestions.clear()
            localQuestionCounter = 0
            val listOfCopies = questionsResponse.data.questions.makeCopy()
            originalQuestions.addAll(listOfCopies)
            val missingDependentQuestions = ArrayList<String>()
            for (question in listOfCopies) {
                question.dependentQuestions?.let { missingDependentQuestions.addAll(it) }
            }
            Log.d(this.javaClass.simpleName,
                "${missingDependentQuestions.size} Dependent Question IDs found")
            for (ques in originalQuestions) {
                missingDependentQuestions.remove(ques.qID)
            }
            Log.d(this.javaClass.simpleName,
                "${missingDependentQuestions.size} missing dependent questions found"
            )

            if (missingDependentQuestions.isNotEmpty()) {
                Log.d(this.javaClass.simpleName,
                    "Fetching missing dependent questions with IDs: $missingDependentQuestions")
                dependentQuestionsMissingListener.onMissingQuestionIDsFound(missingDependentQuestions)
            }

        }
    }

    /**
     * Appends the fetched questions to the pool without checking for duplicates; they matter only
     * if an improvement round starts later.
     */
    fun dependentQuestionsFetched(list: List<Question>) {
        Log.d(this@ActivityHandler.javaClass.simpleName, "Dependent Questions fetched: $list")
        originalQuestions.addAll(list)
    }

    interface DependentQuestionsMissingListener {
        fun onMissingQuestionIDsFound(missingQuestionIDs: List<String>)
    }
}
