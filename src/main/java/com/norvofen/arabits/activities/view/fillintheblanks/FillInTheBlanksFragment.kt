/*
 * Runs one fill-in-the-blanks question. When a question arrives, a helper handles the blanks and
 * options, and its answer callback enables the forward button. Pressing that button reports the
 * matched options and the correctness. When a result is ready, the fragment either shows a review
 * dialog, whose next action moves on, or moves forward at once. The dialog must be created in
 * onAttach before any question arrives, and audio is stopped on pause.
 */
package com.norvofen.arabits.activities.view.fillintheblanks

import android.content.Context
import android.widget.ImageView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableForwardButton

class FillInTheBlanksFragment : BaseActivitiesFragment(R.layout.fragment_fill_in_the_blanks) {
    private val originalOptions = ArrayList<QuestionOption>()

    private lateinit var fillInTheBlanksHelper: FillInTheBlanksHelper
    private lateinit var answerReviewDialog: FillInTheBlanksAnswerReviewDialog

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            // The dialog is created only when an activity is attached; otherwise the lateinit
            // dialog stays unset and any later use of it throws.
            answerReviewDialog = FillInTheBlanksAnswerReviewDialog(it, soundsUtil = soundUtils)
        }
    }


    override fun onQuestionReceived(question: Question) {
        currentQuestion = question
        originalOptions.addAll(question.options)

        fillInTheBlanksHelper = FillInTheBlanksHelper(this, soundUtils = soundUtils) { isCorrect, matchedOptions ->
            requireView().findViewById<ImageView>(R.id.activityFillInTheBlankQuestionFragmentNextBtn)
                .enableForwardButton(true) {
                    onQuestionAnswered(currentQuestion, matchedOptions)
                    setResult(isCorrect)
                }
        }
        fillInTheBlanksHelper.setQuestion(question)
        // toMutableList hands the helper a new list, so changes the helper makes leave
        // question.options untouched.
        fillInTheBlanksHelper.setOptionAdapter(question.options.toMutableList())
        answerReviewDialog.setFillInTheBlank(fillInTheBlanksHelper.getCopyOfListOfFillInTheBlankSpaces())

        answerReviewDialog.prepareAnswerDialog(question, onNextPressed = {
            proceed()
        })
        if (shouldAutoPlayAudio()) fillInTheBlanksHelper.autoPlaySpeakerClick()
    }

    override fun onResultReady(isCorrect: Boolean, payload: Any?) {
        if (shouldShowResult()) {
            // Removes the audio observers registered with this fragment as owner before the review
            // dialog opens.
            soundUtils.audioState.removeObservers(this)
            answerReviewDialog.show(isCorrect)
        } else {
            proceed()
        }
    }

    private fun proceed() {
        onForwardPressed()
    }

    override fun onPause() {
        super.onPause()

        fillInTheBlanksHelper.stopAudio()
    }
}
