package com.norvofen.arabits.activities

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.util.ActivityHandler.ActivityState
import com.norvofen.arabits.activities.view.custom.AssessmentTimerView
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.dashboard.model.BitInfoBundle
import com.norvofen.arabits.dashboard.utils.PromptPendingInterruptedAssessmentUtil
import org.koin.android.ext.android.inject

/**
 * A course assessment: a test that runs against the clock of its duration, uses no energy, shows
 * the course results page, and, when left before it is finished, is remembered so the dashboard
 * asks for it to be taken again.
 */
class CourseAssessmentActivity : ActivitiesActivity() {

    private val pendingInterruptedAssessmentUtil: PromptPendingInterruptedAssessmentUtil by inject()
    private var timerStarted = false

    override fun onBundleFetched(bundle: BitInfoBundle) {
        // The parent setup runs first, so the values set below replace any it has set.
        super.onBundleFetched(bundle)
        isLearnAssessment = false
        isLastAssessment = bundle.isLastAssessment
        viewModel.isFinalAssessment = true
        // The energy bar manager keeps this flag until onDestroy sets it back to false.
        viewModel.energyBarManger.isFinalAssessment = true
    }

    /**
     * The clock starts once the questions are loaded; when it runs out, the questions left are
     * scored as timed out and the assessment ends.
     */
    override fun onActivityStateUpdated(state: ActivityState?) {
        super.onActivityStateUpdated(state)
        when (state) {
            // Loaded may arrive more than once; the timerStarted flag keeps a single clock.
            ActivityState.Loaded -> startTimer()
            ActivityState.AllTestQuestionsAnswered -> getTimer().cancelCallback()
            else -> {}
        }
    }

    private fun startTimer() {
        // Without a duration no clock runs, and timerStarted stays false so a later Loaded can
        // still start one.
        val duration = viewModel.duration ?: return
        if (timerStarted) return
        timerStarted = true
        getTimer().apply { show(true) }
            .setDuration(duration)
            .setOnFinish { viewModel.timedOut() }
            .start()
    }

    private fun getTimer() = findViewById<AssessmentTimerView>(R.id.activitiesAssessmentTimer)

    override fun onPause() {
        // A pause that is not a finish, such as going to the background, saves nothing.
        if (isFinishing && viewModel.assessmentIsInProgress()) {
            pendingInterruptedAssessmentUtil.saveReferenceForRedirecting(intent)
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Cancelling here stops the finish callback from calling timedOut after the screen is
        // gone.
        getTimer().cancelCallback()
        viewModel.energyBarManger.isFinalAssessment = false
        super.onDestroy()
    }
}
