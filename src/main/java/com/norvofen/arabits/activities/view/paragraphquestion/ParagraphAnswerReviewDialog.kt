/*
 * Fills the answer-review sheet shown after a paragraph question. prepareAnswerDialog sets the
 * main text and the correct-answer line first. Next it adds an image and a speaker, taken from the
 * question itself and then from the correct option, and last it binds the next button. Each setter
 * looks up its view in the sheet and makes it visible. When the dialog finishes, it stops any
 * audio started through the shared sound helper.
 */
package com.norvofen.arabits.activities.view.paragraphquestion

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.correctAnswer
import com.norvofen.arabits.activities.model.correctAnswerAudioURL
import com.norvofen.arabits.activities.model.correctAnswerImageURL
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.subtext
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasAssetsInOptions
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.model.hasSubtext
import com.norvofen.arabits.activities.model.haveAudio
import com.norvofen.arabits.activities.model.haveImages
import com.norvofen.arabits.activities.model.isNotQuestionSentence
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.view.BaseAnswerReviewDialog
import com.norvofen.arabits.base.utils.isArabic
import com.norvofen.arabits.base.utils.show
import com.squareup.picasso.Picasso

class ParagraphAnswerReviewDialog(
    context: Activity, soundsUtil: QuestionSoundsUtil
) : BaseAnswerReviewDialog(
    context, R.layout.dialog_mcq_answered_content, soundsUtil


) {

    override fun prepareAnswerDialog(question: Question, onNextPressed: () -> Unit) {

        // With subtext, the subtext is the main line and the correct answer's text goes in its own
        // answer view. Without subtext, the correct answer becomes the main line. A null answer
        // text is shown as empty.
        if (question.hasSubtext()) {
            setMainText(question.subtext)
            setCorrectAnswer(question.correctAnswer.text.orEmpty())
        } else {
            setMainText(question.correctAnswer.text.orEmpty())
        }

        if (question.hasAssets()) {
            // The question's own image is shown only when isNotQuestionSentence holds for its
            // subtext.
            if (question.hasImage() && question.subtext.isNotQuestionSentence()) {
                setImage(question.imageURL)
            }
            if (question.hasAudio()) {
                setAudio(question.audioURL)
            }
        }

        // Option assets are applied after the question's, into the same image and speaker views.
        // So when both have an image, the correct option's image is loaded last into that view.
        if (question.hasAssetsInOptions()) {
            if (question.options.haveImages()) {
                setImage(question.options.correctAnswerImageURL)
            }
            if (question.options.haveAudio()) {
                setAudio(question.options.correctAnswerAudioURL)

            }
        }
        setNextBtnListener(onNextPressed)
    }

    private fun setMainText(text: String) {
        val textView: TextView
        // The view is picked by script: Arabic text goes to the Arabic view and anything else to
        // the English one. Only the chosen view is made visible.
        if (text.isArabic()) {
            textView =
                sheetView.findViewById(R.id.activityMCQAnsweredDialogQuestionTextTVArabic)
        } else { // english
            textView =
                sheetView.findViewById(R.id.activityMCQAnsweredDialogQuestionTextTVEnglish)
        }
        textView.show(true)
        textView.text = text
    }

    private fun setImage(imageURL: String) {
        val imageView: ImageView =
            sheetView.findViewById(R.id.activityMCQAnsweredDialogIV)
        imageView.show(true)
        // Picasso loads the image asynchronously, so the view may show empty until the download
        // finishes.
        Picasso.get().load(imageURL).into(imageView)
    }

    private fun setAudio(audioURL: String) {
        val audioView: ImageView =
            sheetView.findViewById(R.id.activityMCQAnsweredDialogSpeakerIV)
        // The dialog's context is cast to LifecycleOwner, so the Activity passed in must implement
        // it, or this throws ClassCastException.
        soundUtils.setSound(
            audioView, audioURL, context as LifecycleOwner
        )
    }

    private fun setCorrectAnswer(text: String) {
        val textView: TextView =
            sheetView.findViewById(R.id.activityMCQAnsweredDialogAnswerTV)
        textView.show(true)
        textView.text = text
    }

    /**
     * Stopping audio here keeps the review clip from playing after the sheet closes.
     */
    override fun onFinished() {
        soundUtils.stopAudio()
    }
}
