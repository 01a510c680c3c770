/*
 * Hosts one conversation-practice question. For each received question it prepares the review
 * dialog, builds a new helper whose answer callback enables the forward button, and may auto-play
 * audio. Tapping forward reports the selected options and sets the result; onResultReady then
 * either shows the review dialog, whose next button proceeds, or proceeds at once.
 */
package com.norvofen.arabits.activities.view.conversationpractice

import android.content.Context
import android.widget.ImageView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableForwardButton

class ConversationPracticeFragment : BaseActivitiesFragment(R.layout.fragment_conversation_practice) {

    private lateinit var answerReviewDialog: ConversationPracticeAnswerReviewDialog
    lateinit var conversationPracticeHelper: ConversationPracticeHelper

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The dialog is created only if an activity is attached here; otherwise the lateinit stays
        // unset and onQuestionReceived would throw.
        activity?.let {
            answerReviewDialog = ConversationPracticeAnswerReviewDialog(it, soundUtils)
        }
    }

    override fun onQuestionReceived(question: Question) {
        currentQuestion = question
        answerReviewDialog.prepareAnswerDialog(question) {
            proceed()
        }
        // Every question replaces the previous helper, so the forward action reads the selection
        // from whichever helper is current when it is tapped.
        conversationPracticeHelper = ConversationPracticeHelper(this, soundUtils, { isCorrect: Boolean ->
            /** isCorrect is used to set result
             * Need to enable forward button first before set report data to call onForwardPressed
             * isCorrect is sent as argument to be accessed later in onResultReady callback
             */
            requireView().findViewById<ImageView>(R.id.activityConversationPracticeFragmentNextBtn).enableForwardButton(
                true
            ) {
                // With no selection the answer is not reported, but the result is still set.
                conversationPracticeHelper.getSelectedQuestionOptions()?.let { questionOptions ->
                    onQuestionAnswered(currentQuestion, questionOptions)
                }
                setResult(isCorrect)
            }
        })
        conversationPracticeHelper.setQuestion(question)

        if (shouldAutoPlayAudio()) {
            conversationPracticeHelper.autoPlaySpeakerClick()
        }
    }

    override fun onResultReady(correct: Boolean, payload: Any?) {
        if (shouldShowResult()) {
            // Audio-state observers owned by this fragment are removed before the dialog is shown.
            soundUtils.getAudioState().removeObservers(this)
            answerReviewDialog.show(correct)
        } else {
            proceed()
        }
    }

    private fun proceed() {
        onForwardPressed()
    }
}
