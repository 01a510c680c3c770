/*
 * Presents a rearrange-the-words question and routes the learner's answer onward. The review
 * dialog is built on attach, so onAttach must run before onQuestionReceived. Each new question
 * gets a fresh RearrangeWordHelper that takes the question and its options. The helper's callback
 * enables the next button, which asks the helper for the result and the reordered options.
 * onResultReady then either shows the review dialog or moves forward at once.
 */
package com.norvofen.arabits.activities.view.rearrangewords

import android.content.Context
import android.widget.ImageView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.ActivitiesActivity
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableForwardButton

@Deprecated(message = "No longer being used")
class RearrangeWordsFragment : BaseActivitiesFragment(R.layout.fragment_rearrange_words) {

    private lateinit var answerReviewDialog: RearrangeWordsAnswerReviewDialog
    private lateinit var quickTipDialog: RearrangeQuickTipDialog
    private lateinit var rearrangeWordHelper: RearrangeWordHelper

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The !! throws if the fragment has no activity at attach time.
        answerReviewDialog = activity?.let {
            RearrangeWordsAnswerReviewDialog(it, soundUtils)
        }!!

    }

    override fun onQuestionReceived(question: Question) {

        currentQuestion = question

        // A fresh helper per question replaces the previous one, so no state carries over between
        // questions.
        rearrangeWordHelper = RearrangeWordHelper(
            this,
            soundUtils
        )

        rearrangeWordHelper.setQuestion(question)

        // Continuing from the review dialog advances through proceed, just like the no-review
        // path.
        answerReviewDialog.prepareAnswerDialog(question) { proceed() }

        rearrangeWordHelper.setOptionAdapter(question.options.toMutableList(), {

            // The view!! assumes the fragment's view still exists when the helper fires this
            // callback.
            view!!
                .findViewById<ImageView>(R.id.activityRearrangeWordsQuestionFragmentNextBtn)
                .enableForwardButton(true) {
                    rearrangeWordHelper.getResult { result, updatedList ->
                        onQuestionAnswered(currentQuestion, updatedList)
                        setResult(result)
                    }
                }
        })

        initRearrangeDialog(question)

    }

    /**
     * Audio only auto-plays when enabled; if the quick tip appears, playback waits until it is
     * dismissed.
     */
    private fun initRearrangeDialog(question: Question) {
        if (shouldAutoPlayAudio()) {
            if (shouldShowQuickTip()) {
                quickTipDialog = RearrangeQuickTipDialog(activity as ActivitiesActivity)
                quickTipDialog.show()

                quickTipDialog.setDismiss {
                    rearrangeWordHelper.speakerAutoPlayClick(question)
                }

            } else {
                rearrangeWordHelper.speakerAutoPlayClick(question)
            }
        }
    }

    override fun onResultReady(result: Boolean, data: Any?) {
        if (shouldShowResult()) {
            // Audio-state observers are removed before the review dialog opens, so this fragment
            // stops reacting to playback while it shows.
            soundUtils.audioState.removeObservers(this)
            answerReviewDialog.show(result)
        } else {
            proceed()
        }
    }

    private fun proceed() {
        onForwardPressed()
    }
}
