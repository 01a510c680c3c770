/*
 * Runs a drag-and-drop question screen. When a question arrives, it builds an answer review dialog
 * and, for tests, shows the question number. Once the view exists, a DNDHelper is built over the
 * question holder, and its change callback updates the reset and forward buttons from the answers
 * placed so far. Pressing forward with answers records them and reports whether all are correct.
 * onResultReady then either shows the review dialog or moves straight on.
 */
package com.norvofen.arabits.activities.view.dnd

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.areAllCorrect
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableForwardButton

class DNDFragment : BaseActivitiesFragment(R.layout.fragment_dnd) {

    private lateinit var dndHelper: DNDHelper
    private lateinit var answerDialog: DNDAnswerReviewDialog

    override fun onQuestionReceived(question: Question) {
        // Forward starts disabled and without an answer list, so the user cannot move on until the
        // helper reports enough placed answers.
        enableForwardButton(false)
        activity?.let {
            answerDialog = DNDAnswerReviewDialog(it, soundUtils)
            if (question.isTest) {
                requireView().findViewById<TextView?>(R.id.activityDNDQuestionCountTV)?.text =
                    question.questionNumber
            }
            // The dialog's continue action is onForwardPressed, the same step taken directly when
            // no result is shown.
            answerDialog.prepareAnswerDialog(question, this::onForwardPressed)
        }
    }

    override fun viewCreated() {
        super.viewCreated()
        showContent()
    }

    override fun onResultReady(correct: Boolean, payload: Any?) {
        if (shouldShowResult()) {
            // Observers that use this fragment as owner are removed before the review dialog
            // appears.
            soundUtils.audioState.removeObservers(this)
            answerDialog.show(correct)
        } else {
            onForwardPressed()
        }
    }

    private fun showContent() {
        dndHelper = DNDHelper(
            currentQuestion,
            requireView().findViewById(R.id.activityDNDFragmentQuestionHolder),
            imageErrorCallback
        ) {
            // Invoked whenever the placed answers change
            val answersList = dndHelper.getAnswersList()
            enableResetButton(answersList.isNotEmpty())
            // Forward is allowed once the placed answers reach the option count. For example, with
            // 3 options, 2 placed answers keep it disabled and 3 enable it.
            val allowForward = answersList.size >= currentQuestion.options.size
            enableForwardButton(allowForward, answersList)
        }
        // This is the initial reset listener; enableResetButton later replaces it or clears it.
        requireView().findViewById<LinearLayout>(R.id.activityDNDResetButton).setOnClickListener {
            dndHelper.resetViews()
        }
    }

    private fun enableForwardButton(enable: Boolean, answers: List<QuestionOption>? = null) {
        val view = requireView().findViewById<ImageView>(R.id.activityDNDFragmentNextBtn)
        view.enableForwardButton(enable) {
            if (answers != null) {
                // The answers are recorded before setResult, so the result handling in
                // onResultReady comes after the answers are stored.
                val correct = answers.areAllCorrect()
                onQuestionAnswered(currentQuestion, answers)
                setResult(correct)
            }
        }
    }

    private fun enableResetButton(enable: Boolean = true) {
        context?.let {
            if (enable) {
                val color = ContextCompat.getColor(it, R.color.colorGrad)
                requireView().findViewById<ImageView>(R.id.activityDNDResetButtonIV)
                    .imageTintList = ColorStateList.valueOf(color)
                requireView().findViewById<TextView>(R.id.activityDNDResetButtonTV)
                    .setTextColor(color)
                requireView().findViewById<LinearLayout>(R.id.activityDNDResetButton)
                    .setOnClickListener {
                        dndHelper.resetViews()
                        // After a reset nothing is placed, so both buttons return to their
                        // disabled state.
                        enableResetButton(false)
                        enableForwardButton(false)
                    }
            } else {
                val colorDisabled = ContextCompat.getColor(it, R.color.dndResetDisabledTint)
                requireView().findViewById<ImageView>(R.id.activityDNDResetButtonIV)
                    .imageTintList = ColorStateList.valueOf(colorDisabled)
                requireView().findViewById<TextView>(R.id.activityDNDResetButtonTV)
                    .setTextColor(colorDisabled)
                // Clearing the listener makes the greyed-out button do nothing when tapped.
                requireView().findViewById<LinearLayout>(R.id.activityDNDResetButton)
                    .setOnClickListener(null)
            }
        }
    }
}
