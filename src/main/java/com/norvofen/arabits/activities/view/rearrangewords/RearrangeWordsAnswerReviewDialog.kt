/*
 * Shows the review for a reorder-the-words question, using the base dialog with its own layout and
 * sound helper. prepareAnswerDialog shows the options in their stored order as one sentence,
 * attaches audio when the question has any, and wires the next button. onFinished stops playback.
 */
package com.norvofen.arabits.activities.view.rearrangewords

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.view.BaseAnswerReviewDialog
import com.norvofen.arabits.base.utils.show

class RearrangeWordsAnswerReviewDialog(context: Activity, soundsUtil: QuestionSoundsUtil) : BaseAnswerReviewDialog(context, R.layout.dialog_rearrange_words_answered_content, soundsUtil) {

    override fun prepareAnswerDialog(question: Question, onNextPressed: () -> Unit) {
        setMainText(joinWords(question.options))
        if (question.hasAudio()) setAudio(question.audioURL)


        setNextBtnListener(onNextPressed)
    }

    /**
     * Joins with single spaces; joinToString writes a null text as the word "null".
     */
    private fun joinWords(rearrangeWords: List<QuestionOption>) = rearrangeWords.map { it.text }.joinToString(" ")

    private fun setMainText(answer: String) {
        with(sheetView.findViewById<TextView>(R.id.activityRearrangeWordsAnsweredDialogQuestionTextTV)) {
            show(true)
            // TextView's float setter reads this value in sp.
            textSize = 32f
            text = answer
        }
    }

    private fun setAudio(url: String) {
        val speaker = sheetView.findViewById<ImageView>(R.id.activityRearrangeWordsAnsweredDialogSpeakerIV)
        // The activity passed to the constructor must also be a LifecycleOwner, or this cast
        // throws ClassCastException.
        soundUtils.setSound(speaker, url, context as LifecycleOwner)
    }

    override fun onFinished() {
        soundUtils.stopAudio()
    }
}
