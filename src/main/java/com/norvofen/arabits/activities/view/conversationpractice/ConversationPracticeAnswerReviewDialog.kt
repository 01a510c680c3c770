/*
 * Fills the conversation-practice review sheet with the correct option's text and audio and sends
 * its next button to the caller's callback; finishing the dialog stops audio.
 */
package com.norvofen.arabits.activities.view.conversationpractice

import android.app.Activity
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.view.BaseAnswerReviewDialog

class ConversationPracticeAnswerReviewDialog(context: Activity, soundsUtil: QuestionSoundsUtil): BaseAnswerReviewDialog(context, R.layout.dialog_conversation_practice_content, soundsUtil) {

    override fun prepareAnswerDialog(question: Question, onNextPressed: () -> Unit) {
        // Only the first correct option is shown; a question with no correct option throws
        // IndexOutOfBoundsException at the index access.
        val correctOptions = question.options.filter { options -> options.isCorrect }
        setTextAndAudio(correctOptions[0])
        setNextBtnListener {
            onNextPressed()
        }
    }

    fun setTextAndAudio(questionOption: QuestionOption) {
        val textTV = sheetView.findViewById<TextView>(R.id.activityConversationPracticeAnsweredDialogQuestionTextTV)
        textTV.text = questionOption.text
        // Without audio, the speaker view is left as it is.
        if (questionOption.hasAudio()) {
            setAudio(questionOption.audioURL)
        }
    }
    /**
     * The hosting context must be a LifecycleOwner, otherwise this cast throws ClassCastException.
     */
    private fun setAudio(audio: String) {
        soundUtils.setSound(
            sheetView.findViewById(R.id.activityConversationPracticeAnsweredDialogSpeakerIV),
            audio,
            context as LifecycleOwner
        )
    }
    override fun onFinished() {
        soundUtils.stopAudio()
    }
}
