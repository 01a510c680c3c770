/*
 * Runs a bit's questions one fragment at a time, picking each fragment by question type and
 * feeding it from ActivitiesViewModel LiveData. onCreate reads the intent, starting either a bit
 * fetch or a reinforcement question set, and then attaches observers. Questions start flowing at
 * once unless a learning-objective extra is present, in which case they wait until its dialog
 * callback runs. Answers go to both NavigationHelper and the view model; going forward either
 * replays the helper's back stack or asks the view model for the next question. Energy-bar
 * observers are attached in onResume and removed in onPause, and the class-level decrease/notAllow
 * flags are reset there.
 */
package com.norvofen.arabits.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.BitQuestionsResponse
import com.norvofen.arabits.activities.model.LearningObjective
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.result.BitProgressResponse
import com.norvofen.arabits.activities.util.ActivityHandler.ActivityState
import com.norvofen.arabits.activities.util.NavigationHelper
import com.norvofen.arabits.activities.view.custom.CompletionDialog
import com.norvofen.arabits.activities.view.custom.LearningObjectiveDialog
import com.norvofen.arabits.activities.view.custom.PracticeCompletionDialog
import com.norvofen.arabits.activities.view.results.ResultsActivity
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.toast
import com.norvofen.arabits.base.view.EnergyBar
import com.norvofen.arabits.base.view.energybar.EnergyConsumedDialog
import com.norvofen.arabits.dashboard.model.BitInfoBundle
import com.norvofen.arabits.subscription.view.SubscribeActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Open so subclasses can override isReinforcement, onActivityStateUpdated and onBundleFetched.
 */
open class ActivitiesActivity : BaseActivitiesActivity() {
    private var bitInfoBundle: BitInfoBundle? = null

    /**
     * These flags are only read by startResultsActivity, which copies them into the
     * ResultsActivity intent.
     */
    var isLastAssessment: Boolean = false
    open var isReinforcement: Boolean = false
    var isLearnAssessment: Boolean = true

    /**
     * Lazy, so the view model is first resolved when onCreate touches it in readBundle.
     */
    protected val viewModel by lazy {
        getViewModel<ActivitiesViewModel>()
    }

    /**
     * Keeps the questions already shown, so forward and back can replay them without a new fetch.
     */
    private val navHelper = NavigationHelper()

    /**
     * Stays empty for reinforcement or when the extra is not a BitInfoBundle; it is still sent to
     * ResultsActivity.
     */
    private var topicID: String = ""

    /**
     * Request code that onActivityResult uses to recognise the ResultsActivity reply.
     */
    private val intentForActivityResultLessons = 502

    private val questionsObserver = Observer<Question> { updateQuestion(it) }

    private val activityStateObserver =
        Observer<ActivityState> { onActivityStateUpdated(it) }

    /**
     * Any state other than Loading hides the loader.
     */
    private val stateObserver = Observer<BaseViewModel.BaseState> {
        when (it) {
            BaseViewModel.BaseState.Loading -> showLoading()
            else -> showLoading(false)
        }
    }
    private val notAllowObserver = Observer<Boolean?> {

        if (it == true) {
            // Shown only on true; its callback opens the subscription screen.
            EnergyConsumedDialog(
                this,
                viewModel.energyBarManger,
            ) {
                intent = Intent(this, SubscribeActivity::class.java)
                startActivity(intent)
            }.show()
        }
    }
    /**
     * Posting false after handling stops LiveData from replaying the same true to this observer
     * when it is attached again in a later onResume.
     */
    private val decreaseObserver = Observer<Boolean> {
        if (it == true) {
            findViewById<EnergyBar>(R.id.EnergyBar).show(viewModel.energyBarManger.isEnabled())
            findViewById<EnergyBar>(R.id.EnergyBar).decreaseBit()
            ActivitiesViewModel.decrease.postValue(false)
        }
    }

    /**
     * Keeps the newest manager on the view model before binding it, because the bar helpers read
     * viewModel.energyBarManger.
     */
    private val energyBarMangerChanged = Observer<EnergyBarManger> {
        viewModel.energyBarManger = it
        observeEnergyBar(it)
    }

    /**
     * Tells the helper first, so the back stack marks this question answered before the view model
     * moves on.
     */
    override fun onQuestionAnswered(question: Question, answers: List<QuestionOption>) {
        navHelper.questionAnswered()
        viewModel.answeredQuestion(question, answers)
    }

    private fun updateQuestion(question: Question) {
        navHelper.addQuestion(question)
        // Solved count is the progress list size, or 0 while progress is null.
        val solvedQuestions = viewModel.progress.value?.size ?: 0
        val totalQuestions = viewModel.totalQuestions
        updateProgress(question.questionType, solvedQuestions, totalQuestions)
        // Only non-test questions get the close button's listener; for tests it is left untouched.
        ifTestHideCloseButton(question.isTest)
        val fragment = getSuitableFragmentFor(question.questionType)
        // Each fragment type may allow going back; otherwise it is allowed once an answer is
        // recorded.
        backNavigationAllowed = fragment.backNavigationAllowed || getBackNavigationArguments().second
        val bundle = getArgumentsFor(question)
        fragment.setListener(this)
        transactFragment(fragment, R.id.fragmentContainer, bundle, true)
        showLoading(false)
    }

    private fun ifTestHideCloseButton(test: Boolean) {
        if (test.not()) {
            setCloseListener()
        }
    }

    /**
     * Loaded may arrive again after restartBit or nextBit, but the starting dialog shows only once
     * because its extra is removed.
     */
    open fun onActivityStateUpdated(state: ActivityState?) {
        when (state) {
            ActivityState.Loaded -> {
                showLoading(false)
                loadStartingDialog()
            }
            ActivityState.FinishedWithProgressUpdated -> startResultsActivity()

            ActivityState.FinishedLearningWithProgressUpdated -> observeForResult()

            ActivityState.Loading -> showLoading()

            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Null values are skipped; observers are dropped after the first non-null result, so the
     * finishing dialog opens once.
     */
    private fun observeForResult() {
        viewModel.resultBundle.observe(this, Observer<BitProgressResponse?> {
            it?.let {
                showFinishingScreen(it)
                viewModel.resultBundle.removeObservers(this)
            }

        })
    }


    /**
     * Runs on every manager change; re-observing with the same observer and owner is a no-op in
     * LiveData, so this does not register duplicates.
     */
    private fun observeEnergyBar(energyBarManger: EnergyBarManger) {
        findViewById<EnergyBar>(R.id.EnergyBar).show(viewModel.energyBarManger.isEnabled())
        findViewById<EnergyBar>(R.id.EnergyBar).setDark(energyBarManger.isDark)

        findViewById<EnergyBar>(R.id.EnergyBar).setProgress(viewModel.energyBarManger)
        ActivitiesViewModel.decrease.observe(this, decreaseObserver)
        ActivitiesViewModel.notAllow.observe(this, notAllowObserver)
    }

    /**
     * Removing the extra also means a recreated activity starts observing questions directly in
     * setListeners instead of waiting for the dialog.
     */
    private fun loadStartingDialog() {
        intent.getSerializableExtra(getString(R.string.intent_extra_learning_objective)).let {
            if (it is LearningObjective) {
                LearningObjectiveDialog(this, it.heading, it.message) {
                    setQuestionsObserver()
                }.show()
                intent.removeExtra(getString(R.string.intent_extra_learning_objective))
            }
        }
    }

    private fun getArgumentsFor(question: Question): Bundle {
        return bundleOf(
            getString(R.string.intent_extra_question) to question,
            getBackNavigationArguments()
        )
    }

    /**
     * Back navigation is allowed once progress has any entry; null or empty progress gives false.
     */
    private fun getBackNavigationArguments(): Pair<String, Boolean> {
        val progressIsEmpty = viewModel.progress.value.isNullOrEmpty()
        val backNavigationAllowed = progressIsEmpty.not()
        val key = getString(R.string.intent_extra_enableBackNavigation)
        return key to backNavigationAllowed
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readBundle()
        setListeners()
        observeForErrors(viewModel)

    }

    /**
     * Observed from onResume and refreshed each time, so energy used on other screens shows up
     * here.
     */
    override fun onResume() {
        super.onResume()
        viewModel.energyBarMangerValue.observe(this, energyBarMangerChanged)
        viewModel.refreshEnergyBar()

    }

    override fun onPause() {
        super.onPause()
        // The flags are class-level, shared by every instance, so pending true values are cleared
        // before this screen detaches.
        ActivitiesViewModel.notAllow.postValue(false)
        ActivitiesViewModel.decrease.postValue(false)
        ActivitiesViewModel.decrease.removeObserver(decreaseObserver);
        ActivitiesViewModel.notAllow.removeObserver(notAllowObserver)
        viewModel.energyBarMangerValue.removeObserver(energyBarMangerChanged)

    }

    private fun setCloseListener() {
        findViewById<ImageView>(R.id.activitiesCloseBtn).apply {
            show(true)
            setOnClickListener { onClosePressed() }
        }
    }

    private fun setListeners() {
        // Without the learning-objective extra, questions are observed at once; otherwise
        // loadStartingDialog attaches the observer from its dialog callback.
        if (intent.getSerializableExtra(getString(R.string.intent_extra_learning_objective)) == null) {
            setQuestionsObserver()
        }
        viewModel.activityState.observe(this, activityStateObserver)
        viewModel.state.observe(this, stateObserver)
        viewModel.activityError.observe(this, Observer { toast(this, it.errorMessage) })
    }

    private fun setQuestionsObserver() {
        viewModel.currentQuestion.observe(this, questionsObserver)
    }

    private fun readBundle() {
        val data = intent.getSerializableExtra(getString(R.string.intent_activity_info_bundle))
        // Subclasses must have isReinforcement ready before onCreate; the cast throws if the extra
        // is missing or of another type.
        if (isReinforcement) {
            viewModel.initQuestionHandler(data as BitQuestionsResponse)
            return
        }
        if (data is BitInfoBundle) {
            viewModel.fetchBit(data)
            topicID = data.topicID
            onBundleFetched(data)
        }
    }

    /**
     * Hook for subclasses; the stored bundle is what restartBit, nextBit and onInternetConnected
     * refetch.
     */
    open fun onBundleFetched(bundle: BitInfoBundle) {
        bitInfoBundle = bundle
    }


    protected fun startResultsActivity() {
        Intent(this, ResultsActivity::class.java).apply {
            putExtra(getString(R.string.intent_activityID), topicID)
            putExtra(getString(R.string.intent_extra_is_learn_assessment), isLearnAssessment)
            putExtra(getString(R.string.intent_extra_is_last_assessment), isLastAssessment)
            // The reply lands in onActivityResult under intentForActivityResultLessons.
            startActivityForResult(this, intentForActivityResultLessons)
        }
    }

    override fun onForwardPressed() {
        // The first forward from an unanswered question uses up energy
        if (!viewModel.currentAnswer) {
            viewModel.currentAnswer = true

            ActivitiesViewModel.decrease.postValue(true)

            // If the next question was already answered, it is replayed from the helper; otherwise
            // the view model emits a new one through currentQuestion.
            if (navHelper.nextQuestionAnsweredInBackStack()) {
                updateQuestion(navHelper.getNextQuestionFromBackStack())
            } else {
                viewModel.getNextQuestion()
            }
        } else {
            if (navHelper.nextQuestionAnsweredInBackStack()) {
                updateQuestion(navHelper.getNextQuestionFromBackStack())
            } else {
                viewModel.getNextQuestion()
            }
        }
    }

    override fun onBackPressed() {
        // The fragment back stack pops before the helper steps back, keeping both on the same
        // question.
        super.onBackPressed()
        navHelper.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null reply does nothing. The lessons flag passes the reply on as RESULT_OK;
        // practice-again restarts the bit without finishing, and anything else finishes.
        if (requestCode == intentForActivityResultLessons && data != null) {
            if (data.getBooleanExtra(getString(R.string.intent_extra_lessons), false)) {
                setResult(Activity.RESULT_OK, data)
            }
            if ((data.getBooleanExtra(getString(R.string.intent_extra_practice_again), false))) {
                removeFragment()
                restartBit()
                return
            }
            finish()
        }
    }

    override fun onInternetConnected(bundle: Bundle) {
        // Uses the next-bit id that handleError stored under the same key for the 603 case; with
        // none, the current bit is fetched again.
        bundle.getString(getString(R.string.intent_extra_next_bit))?.let { bitInfoBundle?.bitID = it }
        // With no stored bundle there is nothing to retry.
        bitInfoBundle?.let { viewModel.fetchBit(it) }
    }

    override fun handleError(errorResult: ErrorResult<*>) {
        // While an assessment runs, the base class handles every error.
        if (viewModel.assessmentIsInProgress()) {
            super.handleError(errorResult)
        } else {
            if (errorResult.bundle != null) {
                // Code 603 stores the next bit id so onInternetConnected can retry with it; other
                // codes with a bundle do nothing, and a null bundle exits.
                if (errorResult.bundle!!.getInt("ErrorCode") == 603) {
                    val bundle = errorResult.bundle!!
                    bundle.putString(
                        getString(R.string.intent_extra_next_bit),
                        viewModel.resultBundle.getValue()?.nextBitId
                    )
                    errorResult.bundle = bundle
                    super.handleError(errorResult)
                }
            } else {
                exitActivity()
            }
        }
    }

    private fun exitActivity() {
        finish()
    }

    private fun showFinishingScreen(bundle: BitProgressResponse) {
        // A null or blank next id means the topic is finished, not just the bit.
        bundle.nextBitId.let { nextBitID ->
            if (nextBitID.isNullOrBlank()) {
                showTopicCompletionDialog(bundle)
            } else {
                showBitCompletionDialog(bundle, nextBitID)
            }
        }
    }

    private fun showTopicCompletionDialog(bundle: BitProgressResponse) {
        // Only the feedback text depends on mistakes; the dialog's callback always exits.
        val feedback = if (bundle.hadManyMistakes()) {
            getString(R.string.improveYourPerformance)
        } else {
            getString(R.string.keepLearning)
        }
        CompletionDialog(
            this, { exitActivity() }, feedback, CompletionDialog.CompletionReward.GreenTick
        ).show()
    }

    private fun showBitCompletionDialog(bundle: BitProgressResponse, nextBitID: String) {
        // No mistakes means score equals total, for example 5 of 5.
        val hadNoMistakes = bundle.total == bundle.score
        PracticeCompletionDialog(
            this,
            bundle.completedBits,
            bundle.totalBits,
            hadNoMistakes,
            {
                // Practice-again and next-bit both exit instead when energy is at zero.
                if (viewModel.energyBarManger.isZeroEnergy()) {
                    exitActivity()
                } else {
                    restartBit()
                }
            },
            {
                if (viewModel.energyBarManger.isZeroEnergy()) {
                    exitActivity()
                } else {
                    nextBit(nextBitID)
                }
            },
            { exitActivity() }
        ).show()
    }

    private fun restartBit() {
        // Refetches the same bundle; without a bundle or bit id, the activity finishes.
        if (bitInfoBundle?.bitID == null) {
            finish()
            return
        }
        viewModel.fetchBit(bitInfoBundle!!)
    }

    private fun nextBit(nextBitId: String) {
        if (bitInfoBundle == null) {
            finish()
            return
        }
        // Changes the shared bundle, so later restarts and retries use the new bit.
        bitInfoBundle!!.bitID = nextBitId
        viewModel.fetchBit(bitInfoBundle!!)
    }

    override fun energyBarShow(show: Boolean, isDark: Boolean) {
        // Does nothing while the bar is disabled; isDark is saved on the manager so
        // observeEnergyBar reapplies it.
        if (viewModel.energyBarManger.isEnabled()) {
            val view = findViewById<EnergyBar>(R.id.EnergyBar)
            view.show(show)
            view.setDark(isDark)
            viewModel.energyBarManger.isDark = isDark
            view.setProgress(viewModel.energyBarManger)
        }
    }

}
