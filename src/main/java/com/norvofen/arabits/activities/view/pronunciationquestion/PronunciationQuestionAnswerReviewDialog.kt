/*
 * Fills an answer-review sheet for a pronunciation question and then shows the learner's
 * pronunciation result. prepareAnswerDialog is the entry point. It reads the first option of the
 * question to set the text, the expected answer, the image and the audio. Then it passes the
 * pronunciation result to setResult and the phoneme list to initPhonemesList. All views are found
 * in sheetView. The RecordingUtil here is used only to play back the recorded WAV file, and its
 * listener callbacks do nothing.
 */
package com.norvofen.arabits.activities.view.pronunciationquestion

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.subtext
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.model.hasSubtext
import com.norvofen.arabits.activities.model.isNotQuestionSentence
import com.norvofen.arabits.activities.model.pronounce.PhonemeUIModel
import com.norvofen.arabits.activities.model.pronounce.PronunciationResult
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.util.RecordingUtil
import com.norvofen.arabits.activities.view.BaseAnswerReviewDialog
import com.norvofen.arabits.activities.view.pronunciation.PronouncePhonemeAdapter
import com.norvofen.arabits.activities.view.pronunciation.WordScoreView
import com.norvofen.arabits.base.utils.invisible
import com.norvofen.arabits.base.utils.show
import com.squareup.picasso.Picasso
import java.io.File

class PronunciationQuestionAnswerReviewDialog(context: Activity, soundsUtil: QuestionSoundsUtil)
    : BaseAnswerReviewDialog(context, R.layout.dialog_pronunciation_answered_content, soundsUtil), RecordingUtil.RecordingListener {

    /**
     * The dialog registers itself as the listener, but only playBack is called on this instance.
     */
    private val recordingUtil = RecordingUtil(this, context)

    override fun prepareAnswerDialog(
        question: Question,
        onNextPressed: () -> Unit,
    ) {
        // Only the first option is read, so the question must have at least one option; an empty
        // list would throw IndexOutOfBoundsException here.
        question.options[0].let { option ->
            if (option.hasAssets()) {
                setMainText(option.text.orEmpty())
                if (option.hasSubtext()) {
                    setCorrectAnswer(option.subtext)
                }
                // The image is shown only when the option text passes isNotQuestionSentence, even
                // if an image URL exists.
                if (option.hasImage() && option.text.orEmpty().isNotQuestionSentence()) {
                    setImage(option.imageURL)
                }

                if (option.hasAudio()) {
                    setAudio(option.audioURL)
                }
            }
        }

        setNextBtnListener(onNextPressed)

        // The result is requested twice, once for the score and playback views and once for the
        // phonemes, so the phoneme list is filled after setResult.
        getPronunciationResult()?.let {
            setResult(it)
        }

        getPronunciationResult()?.phonemes?.let {
            initPhonemesList(it)
        }
    }

    private fun setMainText(text: String) {
        sheetView.findViewById<TextView>(R.id.activityMCQAnsweredDialogQuestionTextTV).let {
            it.show(true)
            it.text = text
        }
    }

    private fun setImage(imageURL: String) {
        val imgView = sheetView.findViewById<ImageView>(R.id.activityMCQAnsweredDialogIV)
        imgView.show(true)
        Picasso.get().load(imageURL).into(imgView)
    }

    private fun setAudio(url: String) {
        val audioView = sheetView.findViewById<ImageView>(R.id.activityMCQAnsweredDialogSpeakerIV)
        soundUtils.setSound(audioView, url, context as LifecycleOwner)
    }

    private fun setCorrectAnswer(correctAnswer: String) {
        sheetView.findViewById<TextView>(R.id.activityMCQAnsweredDialogAnswerTV).let {
            it.show(true)
            it.text = correctAnswer
        }
    }

    override fun onFinished() {
        soundUtils.stopAudio()
    }

    /**
     * Fills a horizontal list of phonemes, with arrow buttons that move it one item at a time.
     */
    fun initPhonemesList(phonemesList: List<PhonemeUIModel>) {
        val phonemeRecyclerView =
            sheetView.findViewById<RecyclerView>(R.id.pronouncePhonemesRecyclerView)
        val leftShift = sheetView.findViewById<ImageView>(R.id.pronouncePhonemesIVLeftShift)
        val rightShift = sheetView.findViewById<ImageView>(R.id.pronouncePhonemesIVRightShift)

        // Both arrows depend on the same condition, more than three phonemes, so with exactly
        // three they are not shown.
        rightShift.show(phonemesList.size > 3)
        leftShift.show(phonemesList.size > 3)

        val layoutManager = LinearLayoutManager(sheetView.context, LinearLayoutManager.HORIZONTAL, false)
        phonemeRecyclerView?.layoutManager = layoutManager

        phonemeRecyclerView?.adapter = PronouncePhonemeAdapter(phonemesList)
        rightShift?.setOnClickListener {
            // Asks for the item just after the last visible one; with items 0 to 2 visible,
            // position 3 is scrolled into view.
            phonemeRecyclerView?.layoutManager?.scrollToPosition(layoutManager.findLastVisibleItemPosition() + 1)
        }

        leftShift?.setOnClickListener {
            // Asks for the item just before the first visible one; with items 2 to 4 visible,
            // position 1 is scrolled into view.
            phonemeRecyclerView?.layoutManager?.scrollToPosition(layoutManager.findFirstVisibleItemPosition() - 1)
        }
    }

    /**
     * The score drives both the score view and the banner, and the WAV path drives playback.
     */
    fun setResult(result: PronunciationResult) {
        val score = result.score
        val wavFile = result.wavFile

        updateScoreView(score)
        showPhonemeView()
        initPlayListener(wavFile)
        // Uses a strict comparison: a score of 68 shows the banner and a score of 67 does not.
        showBanner(score > 67)
    }

    private fun showBanner(shouldShowBanner: Boolean = true) {
        val phonemesTVBanner = sheetView.findViewById<TextView>(R.id.pronouncePhonemesTVBanner)
        val phonemesBannerVSeparator =
            sheetView.findViewById<View>(R.id.pronouncePhonemesVSeparator)
        phonemesTVBanner.show(shouldShowBanner)
        // The separator is switched by the same flag as the banner, through invisible rather than
        // show.
        phonemesBannerVSeparator.invisible(shouldShowBanner)
    }

    private fun initPlayListener(wavFile: String) {
        val cb = sheetView.findViewById<CheckBox>(R.id.playPauseCb)
            .also {
                // With a blank path, the play checkbox is not shown, so playback cannot start.
                it.show(wavFile.isNotBlank())
            }

        // Only checking the box starts playback; unchecking it does nothing here.
        cb.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                recordingUtil.playBack(wavFile) {
                    // When playback ends, the box is cleared. That fires the listener again with
                    // false, which is ignored, so no new playback starts.
                    cb.isChecked = false
                }
            }
        }
    }

    private fun showPhonemeView() {
        val phonemesHolder =
            sheetView.findViewById<ConstraintLayout>(R.id.activityPronounceDialogHolder)
        phonemesHolder.show(true)
    }

    private fun updateScoreView(score: Float) {
        sheetView.findViewById<WordScoreView>(R.id.pronounceScoreView)?.apply {
            this.score = score
            // animateChanges is set after score in the same apply block.
            animateChanges = true
        }
    }

    /**
     * The recording callbacks are left empty because this dialog only replays an existing file.
     */
    override fun onError() {
    }

    override fun onStarted() {
    }

    override fun onCompleted(file: File) {
    }
}
