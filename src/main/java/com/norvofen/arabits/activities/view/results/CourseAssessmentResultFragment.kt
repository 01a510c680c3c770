/*
 * Shows the results of a course assessment in white text on a blue background, hides the question
 * history, and decides where the next button leads. A pass on the last assessment opens a trophy
 * dialog. A failure opens a one-time revision snackbar, whose wording depends on whether the
 * assessment was the last one. Any other case returns to the lessons screen. Which messages have
 * been shown is stored through Prefs via PromptRevisionCheckUtil. The snackbar field stops
 * repeated taps from stacking messages.
 */
package com.norvofen.arabits.activities.view.results

import android.graphics.Color
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.view.custom.CompletionDialog
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.view.ArabitsSnackBar
import com.norvofen.arabits.dashboard.utils.PromptRevisionCheckUtil
import org.koin.android.ext.android.inject

class CourseAssessmentResultFragment : BaseResultFragment() {

    private var snackbar: ArabitsSnackBar? = null
    private val prefs: Prefs by inject()
    private val revisionCheckUtil by lazy { PromptRevisionCheckUtil(prefs) }

    override fun getTextColor() = getColor(R.color.colorWhite)
    override fun getResultsPageTitle(): String = getString(R.string.assessment_results)
    override fun getResultsPageTitleColor(): Int = getColor(R.color.headingYellow)

    override fun getBackgroundID() = R.drawable.activity_container_bg_blue

    override fun getNextButtonImageRes() = R.drawable.ic_next_white_circle

    override fun getSkillsContainerLayoutID() = R.layout.item_result_skills_white

    override fun shouldShowQuestionsHistory(): Boolean {
        return false
    }

    // Falls back to black when the fragment is not attached to a context
    fun getColor(@ColorRes colorID: Int): Int {
        return context?.let {
            ContextCompat.getColor(it, colorID)
        } ?: Color.BLACK
    }

    /**
     * The trophy and final-prompt branches need the last assessment, and the revision branch needs
     * a non-last one. For example, passed=true and last=false matches no branch, so it returns to
     * the lessons screen straight away.
     */
    override fun onNextButtonPressed() {
        when {
            shouldShowTrophy() -> {
                context?.let {
                    CompletionDialog(
                        it,
                        { super.returnToLessonsScreen() },
                        reward = CompletionDialog.CompletionReward.Trophy
                    ).show()
                }
            }
            shouldShowRevisionAvailable() -> {
                checkPendingRevisionPrompt()
            }
            shouldShowRevisionPrompt() -> {
                showLastRevisionPrompt { super.returnToLessonsScreen() }
            }
            else -> {
                super.returnToLessonsScreen()
            }
        }
    }

    private fun showLastRevisionPrompt(onFinished: () -> Unit) {
        // Taps made while a snackbar is visible or queued are ignored, so they neither stack
        // messages nor leave the screen early.
        if (snackbar?.isShownOrQueued == true) {
            return
        }
        // Once the stored flag is set, a failed last assessment goes straight to onFinished.
        if (revisionCheckUtil.isFinalRevisionMessageShownAlready()) {
            onFinished()
        } else {
            snackbar =
                view?.let { view ->
                    view.displayToUser(
                        this.getString(R.string.last_assessment_failed_message),
                        onFinished
                    )
                }
            // The flag is saved when the snackbar is requested, not when it is dismissed.
            revisionCheckUtil.finalRevisionMessageShown()
        }

    }

    private fun shouldShowRevisionAvailable() = !isPassed() && !isLastAssessment()
    private fun shouldShowRevisionPrompt() = !isPassed() && isLastAssessment()
    private fun shouldShowTrophy(): Boolean = isPassed() && isLastAssessment()

    /**
     * A missing arguments bundle or a missing key both give false, so the assessment is then
     * treated as not the last one.
     */
    private fun isLastAssessment(): Boolean {
        return arguments?.getBoolean(
            getString(R.string.intent_extra_is_last_assessment)
        ) ?: false
    }

    /**
     * If the message was shown before, this returns at once. Otherwise it shows the message once,
     * and the return happens from the snackbar callback.
     */
    private fun checkPendingRevisionPrompt() {
        val shownBefore = revisionCheckUtil.isRevisionAvailableMessageShownAlready()

        if (isLastAssessment() || shownBefore) {
            returnToLessonsScreen()
        } else {
            if (snackbar?.isShownOrQueued != true) {
                snackbar =
                    view?.let {
                        it.displayToUser(getString(R.string.revisionMessage)) { returnToLessonsScreen() }
                    }

                // Later failures skip the message because the flag is saved here.
                revisionCheckUtil.messageShown()
            }
        }
    }

}
