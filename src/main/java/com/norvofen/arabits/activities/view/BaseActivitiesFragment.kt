/*
 * Base for question screens. On view creation it initializes the injected sound helper, then reads
 * a Question and, if present, a list of earlier answers from the arguments, handing them to the
 * subclass through onQuestionReceived and onResultReady. User actions go to one ActivitiesListener
 * set by the host, so each forwarder does nothing until setListener runs. setResult checks the
 * energy bar first.
 */
package com.norvofen.arabits.activities.view

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.ActivitiesActivity
import com.norvofen.arabits.activities.ActivitiesViewModel
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.getDummyOption
import com.norvofen.arabits.activities.network.userprogress.AnswersBody
import com.norvofen.arabits.activities.util.PictureLoadingFailureCallback
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.util.convertToPronunciationResult
import com.norvofen.arabits.activities.view.results.ResultsActivity
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.base.view.BaseFragment
import com.squareup.picasso.Callback
import org.koin.android.ext.android.inject

abstract class BaseActivitiesFragment(layoutID: Int = 0) : BaseFragment(layoutID) {

    private var listener: ActivitiesListener? = null

    /**
     * Assigned in readQuestionFromArgs or by subclasses; reading it before any Question argument
     * was found throws, which also affects markQuestionRandomly, shouldShowResult and
     * shouldShowQuickTip.
     */
    lateinit var currentQuestion: Question
        protected set

    open var backNavigationAllowed = false

    protected val imageErrorCallback: Callback by lazy { PictureLoadingFailureCallback().get(this) }

    protected val soundUtils : QuestionSoundsUtil by inject()
    protected val energyBarManger : EnergyBarManger by inject()


    /**
     * Sound setup comes first, so soundUtils is ready when onQuestionReceived and onResultReady
     * run.
     */
    override fun viewCreated() {
        initSoundUtil()
        readQuestionFromArgs()
    }

    private fun initSoundUtil() {
        soundUtils.initialize(this)
        // On the results screen the answers effect plays at once with false; sound errors reach
        // the host's observer whenever the context is a BaseActivity.
        if (context is ResultsActivity) {
            soundUtils.playAnswersAudioEffect(false)
        }
        if (context is BaseActivity){
            (context as BaseActivity).observeForErrors(soundUtils.getError())
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The helper is released with the view, and the next viewCreated initializes it again.
        soundUtils.destroy()
    }

    private fun readQuestionFromArgs() {
        when (val question = arguments?.getSerializable(getString(R.string.intent_extra_question))) {
            is Question -> {
                currentQuestion = question
                onQuestionReceived(question)
            }
        }

        // Only the first element is used, and only if it is an AnswersBody; a Map payload becomes
        // a pronunciation result, any other payload passes unchanged. This path calls
        // onResultReady directly, without the energy check in setResult.
        when (val answers = arguments?.getSerializable( getString(R.string.intent_extra_answer))) {
            is List<*> -> {
                (answers.first() as? AnswersBody)?.let {
                    (it.payload as? Map<String, String?>)?.let { payload ->
                        onResultReady(it.isCorrect, payload.convertToPronunciationResult())
                    } ?: run {
                        onResultReady(it.isCorrect, it.payload)
                    }
                }
            }
        }
    }

    /**
     * Sends the dummy option through the same listener path as a real answer.
     */
    fun markQuestionRandomly() {
        onQuestionAnswered(currentQuestion, getDummyOption())
    }

    protected abstract fun onQuestionReceived(question: Question)

    protected fun onQuestionStarted() {
        listener?.onQuestionStarted()
    }

    protected fun onQuestionFinished() {
        listener?.onQuestionFinished()
    }

    /**
     * A single option is wrapped in a one-element list, so the listener always gets a list.
     */
    fun onQuestionAnswered(question: Question, answer: QuestionOption) {
        listener?.onQuestionAnswered(question, listOf(answer))
    }

    fun onQuestionAnswered(question: Question, answers: List<QuestionOption>) {
        listener?.onQuestionAnswered(question, answers)
    }

    protected fun onBackPressed() {
        listener?.onBackPressed()
    }

    protected fun onForwardPressed() {
        listener?.onForwardPressed()
    }

    protected fun onClosePressed() {
        listener?.onClosePressed()
    }

    /**
     * At zero energy, true is posted to the shared notAllow LiveData and onResultReady is not
     * called; postValue allows calling off the main thread.
     */
    fun setResult(isCorrect: Boolean, payload: Any? = null) {
        if(energyBarManger.isZeroEnergy()){
            ActivitiesViewModel.notAllow.postValue(true)
        }else
            onResultReady(isCorrect , payload)
    }

    abstract fun onResultReady(correct: Boolean, payload: Any? = null)

    /**
     * For example, a test question in ActivitiesActivity gives false, while a non-test question
     * gives true in any host.
     */
    protected fun shouldShowResult(): Boolean = !currentQuestion.isTest || isResultsActivity()

    private fun isResultsActivity(): Boolean {
        return activity is ResultsActivity
    }

    fun shouldShowQuickTip(): Boolean = !currentQuestion.isTest

    /**
     * Also true under subclasses such as ReinforcementActivity.
     */
    protected fun shouldAutoPlayAudio(): Boolean = activity is ActivitiesActivity

    fun setListener(_listener: ActivitiesListener) {
        listener = _listener
    }

    /**
     * Does nothing when the fragment is detached or the host isn't a BaseActivity.
     */
    fun handleError(error: ErrorResult<*>){
            (activity as? BaseActivity)?.handleError(error)
    }

    interface ActivitiesListener {
        fun onQuestionStarted()
        fun onQuestionFinished()
        fun onQuestionAnswered(question: Question, answers: List<QuestionOption>)
        fun onBackPressed()
        fun onForwardPressed()
        fun onClosePressed()
    }
}
