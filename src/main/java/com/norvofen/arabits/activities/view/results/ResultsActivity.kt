/*
 * Shows the results of an assessment whose ID comes from the launching intent, together with the
 * intent's learn and last-assessment flags. onCreate reads those extras, asks ResultsViewModel for
 * the results summary, then observes four of its LiveData streams. The result bundle and the
 * EndReached state both lead to the practice-test result, the current question is shown as a
 * fragment in the main container, and the loading state drives the Lottie loader. Forward presses
 * step to the next question, and an error shows a message and closes the screen after one second.
 */
package com.norvofen.arabits.activities.view.results

import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.BaseActivitiesActivity
import com.norvofen.arabits.activities.ResultsViewModel
import com.norvofen.arabits.activities.network.userprogress.QuestionAndAnswersBody
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.utils.delay
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.utils.show
import org.koin.androidx.viewmodel.ext.android.viewModel

class ResultsActivity : BaseActivitiesActivity() {

    internal val viewModel: ResultsViewModel by viewModel()
    /**
     * Defaults to true, the same default readBundle uses when the intent lacks the extra.
     */
    internal var isLearnAssessment : Boolean = true
    private var isLastAssessment : Boolean = false

    /**
     * readBundle runs before setListeners so both flags are set before any observer copies them
     * into a result bundle. Finishing on a blank ID does not stop the observers from registering.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readBundle()
        setListeners()
    }

    private val skillsObserver =
            Observer<Bundle> {
                it.addAdditionalAssessmentInformation().showPracticeTestResult(isLearnAssessment)
            }

    private val questionsObserver = Observer<QuestionAndAnswersBody> {
        updateQuestion(it)
    }

    private fun updateQuestion(questionAndAnswers: QuestionAndAnswersBody) {
        // The fragment is chosen from the question type, and its backNavigationAllowed value is
        // copied to the activity before the fragment is shown.
        val fragment = getSuitableFragmentFor(questionAndAnswers.originalQuestion.questionType)
        backNavigationAllowed = fragment.backNavigationAllowed
        val arguments = getArgumentsFor(questionAndAnswers)
        fragment.setListener(this)
        transactFragment(fragment, R.id.activitiesActivityMainContainer, arguments, true, false)
    }

    /**
     * Packs the original question and the answers given under keys read from string resources, so
     * the fragment must read them with the same resource keys.
     */
    private fun getArgumentsFor(question: QuestionAndAnswersBody): Bundle {
        return bundleOf(
                getString(R.string.intent_extra_question) to question.originalQuestion,
                getString(R.string.intent_extra_answer) to question.answersGiven
        )
    }

    private val resultsObserver =
            Observer<ResultsViewModel.ResultsState> {
                when(it){
                    ResultsViewModel.ResultsState.Error -> {
                        findViewById<FrameLayout>(R.id.activitiesActivityMainContainer).displayToUser(getString(R.string.somethingWentWrong_Result))
                        // The message stays visible for 1000 ms before the activity finishes.
                        delay(
                                action = {
                                    finish()
                                },
                                timeMillis = 1000
                        )
                    }
                    ResultsViewModel.ResultsState.EndReached -> {
                        // Reads the latest result bundle. If none has arrived yet, the null checks
                        // skip it and nothing is shown.
                        viewModel.resultBundle.value?.addAdditionalAssessmentInformation()?.showPracticeTestResult(isLearnAssessment)
                    }
                    else -> {

                    }
                }
            }

    private val stateObserver =
            Observer<BaseViewModel.BaseState> {
                when (it) {
                    // Only Loading shows and plays the loader, and every other state hides it.
                    BaseViewModel.BaseState.Loading -> {
                        findViewById<LottieAnimationView>(R.id.activitiesActivityLoader).apply {
                            show(true)
                            playAnimation()
                        }
                    }
                    else -> {
                        findViewById<LottieAnimationView>(R.id.activitiesActivityLoader).show(false)
                    }
                }
            }
    private fun readBundle() {
        val activityIDKey = getString(R.string.intent_activityID)
        val activityID = intent.getStringExtra(activityIDKey)
        // Missing extras fall back to true for the learn flag and false for the last-assessment
        // flag.
        isLearnAssessment = intent.getBooleanExtra(getString(R.string.intent_extra_is_learn_assessment),true)
        isLastAssessment = intent.getBooleanExtra(getString(R.string.intent_extra_is_last_assessment),false)
        if (activityID.isNullOrBlank()) {
            finish()
        }
        else {
            viewModel.fetchResultsSummaryForAssessment(activityID)
        }
    }

    private fun setListeners() {
        with(viewModel) {
            activityState.observe(this@ResultsActivity, resultsObserver)
            currentQuestion.observe(this@ResultsActivity, questionsObserver )
            state.observe(this@ResultsActivity, stateObserver)
            resultBundle.observe(this@ResultsActivity, skillsObserver)
        }
    }

    override fun onClosePressed() {
        finish()
    }

    override fun onForwardPressed() {
        viewModel.loadNextQuestion()
    }
    fun loadQuestions() {
        viewModel.loadQuestions()
    }

    /**
     * Writes both flags into the receiver bundle itself and returns that same bundle, so the view
     * model's resultBundle value also carries these keys.
     */
    internal fun Bundle.addAdditionalAssessmentInformation() : Bundle {
        putBoolean(this@ResultsActivity.getString(R.string.intent_extra_is_learn_assessment),isLearnAssessment)
        putBoolean(this@ResultsActivity.getString(R.string.intent_extra_is_last_assessment),isLastAssessment)
        return this
    }
}
