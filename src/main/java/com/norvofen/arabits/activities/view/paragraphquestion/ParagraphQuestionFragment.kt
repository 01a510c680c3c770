/*
 * Runs one paragraph-question screen: when a question arrives it builds a fresh
 * ParagraphQuestionHelper, links option taps to the forward button, and may prepare an answer
 * review dialog and auto-play audio. Picking an option enables the forward button, whose click
 * records response quality, reports the answer and calls setResult. onResultReady then either
 * shows the review dialog or moves forward. Asking to view the paragraph makes the view model
 * fetch it, and the observed result opens a ParagraphQuestionDialog with its text. Loading state
 * toggles a progress bar, and errors go to the hosting BaseActivitiesActivity.
 */
package com.norvofen.arabits.activities.view.paragraphquestion

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.BaseActivitiesActivity
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.paragraphquestion.ParagraphQuestion
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableForwardButton
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.utils.show
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ParagraphQuestionFragment : BaseActivitiesFragment(R.layout.fragment_paragraph_question),
    ParagraphQuestionHelper.ParagraphListener {

    /**
     * Set in onAttach only when an activity is present; setFinalDialog and onResultReady rely on
     * it having been set there.
     */
    private lateinit var answerReviewDialog: ParagraphAnswerReviewDialog

    /**
     * Replaced for every received question; onDestroy checks isInitialized before destroying it,
     * while onPause calls it directly.
     */
    internal lateinit var helper: ParagraphQuestionHelper
    private val vm by lazy {
        getViewModel<ParagraphQuestionViewModel>()
    }

    private val answerSelectionListener: (QuestionOption) -> Unit = { answerOption ->
        requireView().findViewById<ImageView>(R.id.activityParagraphFragmentNextBtn).enableForwardButton(true) {
            currentQuestion.apply {
                // Quality combines correctness with whether the helper reports the audio was
                // listened to.
                setResponseQuality(answerOption.isCorrect, helper.didListenToAudio)
                onQuestionAnswered(this, answerOption)
                setResult(answerOption.isCorrect)
            }
        }
    }

    private val paragraphObserver = Observer<ParagraphQuestion> { paragraphQuestion ->
        activity?.let { ParagraphQuestionDialog(it) }?.apply {
            show()
            setText(paragraphQuestion.paragraph)
        }
    }

    private val stateObserver = Observer<BaseViewModel.BaseState> { state ->
        showLoading(state == BaseViewModel.BaseState.Loading)
    }

    private val errorObserver = Observer<ErrorResult<*>> { errorResult ->
        handleErrorInActivity(errorResult)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let { answerReviewDialog = ParagraphAnswerReviewDialog(it, soundUtils) }
    }

    override fun onQuestionReceived(question: Question) {
        helper = ParagraphQuestionHelper(this, imageErrorCallback, soundUtils, this)
        helper.apply {
            setQuestion(question)
            setOptions(question.options, answerSelectionListener)
        }
        // Disabled again for each new question until an option is picked.
        requireView().findViewById<ImageView>(R.id.activityParagraphFragmentNextBtn).enableForwardButton(false)
        // Prepared ahead of time so onResultReady only has to show it; the dialog's action moves
        // forward.
        if (shouldShowResult()) setFinalDialog(question)
        if (shouldAutoPlayAudio())
            helper.autoPlaySpeakerClick(question)
    }

    private fun setFinalDialog(question: Question) {
        answerReviewDialog.prepareAnswerDialog(question) { onForwardPressed() }
    }

    override fun onResultReady(correct: Boolean, payload: Any?) {
        if (shouldShowResult()) {
            // Audio state observers tied to this fragment are removed before the review dialog
            // appears.
            soundUtils.audioState.removeObservers(this)
            answerReviewDialog.show(correct)
        } else
            onForwardPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::helper.isInitialized) helper.destroy()
    }

    override fun onPause() {
        super.onPause()
        helper.stopAudio()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vm.apply {
            error.observe(viewLifecycleOwner, errorObserver)
            state.observe(viewLifecycleOwner, stateObserver)
            paragraphQuestion.observe(viewLifecycleOwner, paragraphObserver)
        }

    }

    private fun showLoading(show: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.activityParagraphFragmentLoader).show(show)
    }

    /**
     * Needs the host to be a BaseActivitiesActivity; any other host makes the cast throw.
     */
    private fun handleErrorInActivity(errorResult: ErrorResult<*>) {
        (activity as BaseActivitiesActivity).handleError(errorResult)
    }

    override fun onViewParagraphClicked(path: String) {
        vm.fetchParagraph(path)
    }
}
