/*
 * Fills the answer-review sheet after a multiple-choice question is answered, revealing only the
 * views that the question needs. When the question has subtext, that subtext is the main text and
 * the correct answer is shown beneath it. Otherwise the correct answer itself is the main text.
 * Images and audio are applied first from the question's own assets and then from its options.
 * Option assets therefore load into the same image view and speaker icon after the question's own.
 * Audio is stopped when the dialog finishes.
 */
package com.norvofen.arabits.activities.view.mcq

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.*
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.view.BaseAnswerReviewDialog
import com.norvofen.arabits.base.utils.isArabic
import com.norvofen.arabits.base.utils.show
import com.squareup.picasso.Picasso

class MCQAnswerReviewDialog(context: Activity, soundsUtil: QuestionSoundsUtil) :
    BaseAnswerReviewDialog(context, R.layout.dialog_mcq_answered_content, soundsUtil) {

    override fun prepareAnswerDialog(question: Question, onNextPressed: () -> Unit) {

        if (question.hasSubtext()) {
            setMainText(question.subtext)
            setCorrectAnswer(question.correctAnswer.text.orEmpty())
        } else {
            setMainText(question.correctAnswer.text.orEmpty())
        }

        if (question.hasAssets()) {
            // The question's own image appears only when its subtext passes isNotQuestionSentence.
            if (question.hasImage() && question.subtext.isNotQuestionSentence()) {
                setImage(question.imageURL)
            }

            if (question.hasAudio()) {
                setAudio(question.audioURL)
            }

        }

        if (question.hasAssetsInOptions()) {
            if (question.options.haveImages()) {
                // When the question also had an image, this loads into the same image view after
                // it, so Picasso replaces the earlier request with this one.
                setImage(question.options.correctAnswerImageURL)
            }
            if (question.options.haveAudio()) {
                setAudio(question.options.correctAnswerAudioURL)
            }
        }

        setNextBtnListener(onNextPressed)
    }

    private fun setMainText(text: String) {
        // Arabic and English text have separate views in the layout. Only the chosen view is made
        // visible, and the other keeps the visibility the layout gives it.
        val textView: TextView = if (text.isArabic()) {
            sheetView.findViewById<TextView>(R.id.activityMCQAnsweredDialogQuestionTextTVArabic)
        } else {
            sheetView.findViewById<TextView>(R.id.activityMCQAnsweredDialogQuestionTextTVEnglish)
        }
        textView.show(true)
        textView.text = text
    }

    private fun setImage(imageURL: String?) {
        val imageView = sheetView.findViewById<ImageView>(R.id.activityMCQAnsweredDialogIV)
        imageView.show(true)
        Picasso.get().load(imageURL).into(imageView)
    }

    private fun setAudio(url: String) {
        val audioSpeakerIcon = sheetView.findViewById<ImageView>(R.id.activityMCQAnsweredDialogSpeakerIV)
        // This cast requires the Activity passed to the constructor to also be a LifecycleOwner.
        // Any other Activity throws a ClassCastException here.
        soundUtils.setSound(audioSpeakerIcon, url, context as LifecycleOwner)
    }

    private fun setCorrectAnswer(correctAnswer: String?) {
        val correctAnswerTextView: TextView = sheetView.findViewById(R.id.activityMCQAnsweredDialogAnswerTV)
        correctAnswerTextView.show(true)
        correctAnswerTextView.text = correctAnswer
    }

    /**
     * Stops any playback started through soundUtils once the base dialog reports it has finished.
     */
    override fun onFinished() {
        soundUtils.stopAudio()
    }
}
