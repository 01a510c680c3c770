/*
 * Runs a word-arrangement question. When a question arrives, the fragment saves its options in
 * their original order and builds an ArrangeHelper that lets the user reorder them. It also
 * prepares a review dialog that moves on when it closes. Each rearrangement turns on the reset
 * button. Once every option is placed, pressing forward compares the arranged text with the
 * original order and reports the result. onResultReady then shows the review dialog or moves
 * straight on.
 */
package com.norvofen.arabits.activities.view.newrerrange

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.ActivitiesActivity
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableForwardButton
import com.norvofen.arabits.activities.view.rearrangewords.RearrangeWordsAnswerReviewDialog

class ArrangeFragment : BaseActivitiesFragment(R.layout.fragment_arrange) {
    private lateinit var helper: ArrangeHelper
    private lateinit var answerReviewDialog: RearrangeWordsAnswerReviewDialog
    private lateinit var quickTipDialog: ArrangeQuickTipDialog
    /**
     * Holds the options in the order the question supplied them. They are the reference answer and
     * the source of the reported result list.
     */
    private var originalOptions = arrayListOf<QuestionOption>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? Activity)?.let {
            answerReviewDialog = RearrangeWordsAnswerReviewDialog(it, soundUtils)
        }
    }

    override fun onQuestionReceived(question: Question) {
        currentQuestion = question
        // This must be filled before inflateQuestion, because onRearranged reads it as soon as the
        // helper reports changes.
        originalOptions.addAll(question.options)
        inflateQuestion(question)
    }


    private fun inflateQuestion(question: Question, isReset: Boolean = false) {
        // A new helper is built on every call, so a reset drops all earlier arrangement state and
        // reports through onRearranged again.
        helper = ArrangeHelper(this, soundUtils, this::onRearranged)
        helper.setQuestion(question)
        helper.setOptionAdapter(question.options.toMutableList())
        answerReviewDialog.prepareAnswerDialog(question) {
            proceed()
        }
        // The quick tip appears only on the first inflate when results are shown, and audio
        // auto-plays after it is dismissed. Otherwise audio plays at once, if enabled.
        if (shouldShowResult() && isReset.not()) {
            // If the cast to ActivitiesActivity or show() throws, the stack trace is printed and
            // the tip and its auto-play are skipped.
            try {
                quickTipDialog = ArrangeQuickTipDialog(activity as ActivitiesActivity).apply {
                    show()
                }
                quickTipDialog.setDismiss {
                    helper.autoPlaySpeakerClick()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (shouldAutoPlayAudio()) {
            helper.autoPlaySpeakerClick()
        }
    }

    private fun onRearranged(allArranged: Boolean, fullArrangedString: String) {
        enableResetButton()
        if (allArranged) {
            // The answer is correct when the arranged text matches the options in their original order
            val expectedAnswer = originalOptions.joinToString(" ", transform = { it.text.orEmpty() })
            val isCorrect = fullArrangedString == expectedAnswer
            // Every copy is marked as matched, whether or not the arrangement is correct.
            val result: List<QuestionOption> = originalOptions.map {
                it.copy().apply { isMatchedCorrectly = true }
            }
            // The answer is recorded only when the user presses forward, not at the moment the
            // last option is placed.
            requireView().findViewById<ImageView>(R.id.activityArrangeFragmentNextBtn)
                .enableForwardButton(true) {
                    currentQuestion.isAnsweredCorrectly = isCorrect
                    onQuestionAnswered(currentQuestion, result)
                    setResult(isCorrect)
                }
        }
    }

    private fun enableResetButton(enable: Boolean = true) {
        // Nothing changes when the fragment has no context.
        context?.let { mContext ->
            if (enable) {
                val color = ContextCompat.getColor(mContext, R.color.colorGrad)
                requireView().findViewById<ImageView>(R.id.activityArrangeResetButtonIV)
                    .imageTintList = ColorStateList.valueOf(color)
                requireView().findViewById<TextView>(R.id.activityArrangeResetButtonTV)
                    .setTextColor(color)
                requireView().findViewById<LinearLayout>(R.id.activityArrangeResetButton)
                    .setOnClickListener {
                        // isReset = true stops the quick tip from showing again. Reset and forward
                        // then stay disabled until the next rearrangement.
                        inflateQuestion(currentQuestion, true)
                        enableResetButton(false)
                        requireView().findViewById<ImageView>(R.id.activityArrangeFragmentNextBtn)
                            .enableForwardButton(false)
                    }
            } else {
                val color = ContextCompat.getColor(mContext, R.color.dndResetDisabledTint)
                requireView().findViewById<ImageView>(R.id.activityArrangeResetButtonIV)
                    .imageTintList = ColorStateList.valueOf(color)
                requireView().findViewById<TextView>(R.id.activityArrangeResetButtonTV)
                    .setTextColor(color)
                requireView().findViewById<LinearLayout>(R.id.activityArrangeResetButton)
                    .setOnClickListener(null)
            }
        }
    }

    override fun onResultReady(correct: Boolean, payload: Any?) {
        if (shouldShowResult()) {
            // Audio observers are removed before the review dialog shows.
            soundUtils.audioState.removeObservers(this)
            answerReviewDialog.show(correct)
        } else proceed()
    }


    private fun proceed() {
        onForwardPressed()
    }

    override fun onPause() {
        super.onPause()
        // Playback stops when the fragment pauses. This relies on inflateQuestion having already
        // created the helper.
        helper.stopAudio()
    }

}
