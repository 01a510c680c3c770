package com.norvofen.arabits.activities.view.mcq

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableForwardButton

/*
 * inflate the layout for this fragment
 * Configure MCQ layout to display the question
 * Configure Answers to fit the question
 *
 * More than two answers without images get populated in a list,
 * otherwise the answers get populated in a grid.
 * users can play the answer sound if association exist.
 *
 * Provide callbacks for each answer selection
 */
class MCQFragment : BaseActivitiesFragment(R.layout.fragment_mcq) {

    internal var helper: MCQDisplayHelper? = null

    /**
     * Selecting an answer only enables the forward button; the answer is recorded when that button
     * is pressed, so changing the choice before pressing it replaces the earlier one.
     */
    private val answerSelectionListener: (QuestionOption) -> Unit = {
        val view = requireView().findViewById<ImageView>(R.id.activityMCQFragmentNextBtn)
        view.enableForwardButton(true) {
            val question = currentQuestion
            // Response quality depends on correctness and on whether the question audio was
            // played.
            question.setResponseQuality(it.isCorrect, helper?.didListenToAudio == true)
            onQuestionAnswered(question, it)
            setResult(it.isCorrect)
        }
    }

    private lateinit var answerReviewDialog: MCQAnswerReviewDialog

    override fun onAttach(context: Context) {
        super.onAttach(context)

        activity?.run {
            // The review dialog needs the hosting activity, so it is built in onAttach;
            // setFinalDialog and onResultReady assume it exists.
            answerReviewDialog = MCQAnswerReviewDialog(this, soundUtils)
        }
    }

    override fun onQuestionReceived(question: Question) {
        //- Setup Display helper class
        helper = MCQDisplayHelper(context = context, view = view as ViewGroup, imageErrorCallback = imageErrorCallback, soundUtils = soundUtils)
        helper?.setQuestion(question)
        helper?.setOptions(question.options, answerSelectionListener)

        val view = requireView().findViewById<ImageView>(R.id.activityMCQFragmentNextBtn)
        // Disabled until an answer is selected.
        view.enableForwardButton(false)

        if (shouldShowResult()) {
            setFinalDialog(question)
        }

        if (shouldAutoPlayAudio()) {
            helper?.autoPlaySpeakerClick(question)
        }
    }

    private fun setFinalDialog(question: Question) {
        //prepare the answer review dialog shown after answering
        answerReviewDialog.prepareAnswerDialog(question) {
            onForwardPressed()
        }
    }

    override fun onResultReady(correct: Boolean, payload: Any?) {
        if (shouldShowResult()) {
            // Audio state observers are removed before the review dialog shows.
            soundUtils.audioState.removeObservers(this)
            answerReviewDialog.show(correct)
        } else {
            // Without the result dialog the fragment moves on straight away.
            onForwardPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops audio and releases view references once the view is gone.
        helper?.destroy()
        helper = null
    }

    override fun onPause() {
        super.onPause()
        helper?.stopAudio()
    }
}
