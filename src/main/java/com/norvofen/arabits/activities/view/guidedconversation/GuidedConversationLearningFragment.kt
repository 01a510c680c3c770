/*
 * Runs one guided-conversation question: the question's API path is trimmed and fetched through
 * the view model, and LiveData observers hand each loaded conversation or next step to the display
 * helper. Autoplay starts only while audio-recording permission is held; otherwise the permission
 * is requested and playback resumes from the permission result. The helper reports back through
 * the listener methods here, which forward next-step and finish requests to the view model. When
 * the conversation finishes, the question is marked and the fragment moves forward; detaching
 * always reports the finish URL of the helper's current next session.
 */
package com.norvofen.arabits.activities.view.guidedconversation

import android.Manifest
import android.content.pm.PackageManager
import androidx.lifecycle.Observer
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.BaseActivitiesActivity
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationResponse
import com.norvofen.arabits.activities.model.guidedconversation.NextSession
import com.norvofen.arabits.activities.model.apiPath
import com.norvofen.arabits.activities.model.hasApiPath
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.utils.audioRecordingPermissionsAvailable
import com.norvofen.arabits.base.utils.show
import kotlinx.android.synthetic.main.fragment_guided_conversation.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * This fragment loads the guided conversation for the learner
 */

class GuidedConversationLearningFragment :
        BaseActivitiesFragment(R.layout.fragment_guided_conversation),
        GuidedConversationDisplayHelper.ConversationListener {

    /**
     * Created lazily on first use; this fragment is passed both as the first argument and as the
     * conversation listener.
     */
    private val helper: GuidedConversationDisplayHelper by lazy {
        GuidedConversationDisplayHelper(
            this,
            imageErrorCallback,
            soundUtils,
            this
        )
    }
    private val vm: GuidedConversationViewModel by viewModel()

    /**
     * Each full conversation from the view model replaces the helper's conversation and then
     * attempts autoplay.
     */
    private val conversationObserver: Observer<GuidedConversationResponse> =
        Observer<GuidedConversationResponse> {
            onConversationLoaded(it)
        }

    /**
     * Next-step results go to setNextStepView instead of replacing the whole conversation.
     */
    private val conversationNextStepObserver: Observer<GuidedConversationResponse> =
        Observer<GuidedConversationResponse> {
            helper.setNextStepView(it)
        }

    private val stateObserver: Observer<BaseViewModel.BaseState> = Observer<BaseViewModel.BaseState> {
        // Only the Loading state shows the loader; every other state hides it.
        showLoading(it == BaseViewModel.BaseState.Loading)
    }

    private val errorObserver: Observer<ErrorResult<*>> = Observer<ErrorResult<*>> {
        handleErrorInActivity(it)
    }

    override fun onQuestionReceived(question: Question) {
        // The question reaches the helper before any fetch, so it is set even when the path is
        // missing and the error branch runs.
        helper.setQuestion(question)
        if (question.hasApiPath()) {
            // Guards against a null path even when hasApiPath is true; surrounding whitespace is
            // trimmed before the fetch.
            val api = question.apiPath ?: return
            vm.fetchGuidedConversation(api.trim())
        } else {
            // A question without an API path is reported as error code 1021 instead of being
            // fetched.
            handleErrorInActivity(ErrorResult<Unit>(1021, "Error loading JSON"))
        }
    }

    private fun onConversationLoaded(item: GuidedConversationResponse) {
        helper.setConversation(item)
        startConversation()
    }

    override fun onConversationStarted() {
    }

    private fun startConversation() {
        // Without permission this requests it and returns false; playback then starts from
        // onRequestPermissionsResult once it is granted.
        if (recordingPermissionsAvailable()) {
            helper.startConversationAutoPlay()
        }
    }

    override fun onConversationFinished() {
        nextPressed()
    }

    override fun onConversationRestart(question: Question) {
        // A restart re-fetches the same path; a null path is silently ignored.
        val api = question.apiPath
        if (api != null) {
            vm.fetchGuidedConversation(api.trim())
        }
    }

    override fun onResultReady(correct: Boolean, payload: Any?) {

    }

    override fun onFetchNextStep(nextSession: NextSession) {
        vm.predictNextSession(nextSession)
    }

    override fun onFinish(nextSession: NextSession) {
        vm.finishConversation(nextSession.finishUrl)
    }

    private fun nextPressed() {
        // The question is marked before moving forward.
        markQuestionRandomly()
        onForwardPressed()
    }

    private fun enableReplayButton(enable: Boolean = true) {
        if (enable) {
            view!!.fragmentGuidedConversationResetButton.show()
            view!!.fragmentGuidedConversationResetButton.setOnClickListener {
                startConversation()
            }
        } else {
            view!!.fragmentGuidedConversationResetButton.show(false)
            view!!.fragmentGuidedConversationResetButton.setOnClickListener(null)
        }
    }

    override fun viewCreated() {
        super.viewCreated()
        // Observers are bound to the fragment's lifecycle, so they stop receiving updates after it
        // is destroyed.
        vm.error.observe(this, errorObserver)
        vm.state.observe(this, stateObserver)
        vm.conversation.observe(this, conversationObserver)
        vm.nextStepConversation.observe(this, conversationNextStepObserver)
    }

    /**
     * view!! throws if this runs after the view has been destroyed.
     */
    private fun showLoading(show: Boolean) = view!!.fragmentGuidedConversationFragmentLoader.show(show)

    private fun handleErrorInActivity(errorResult: ErrorResult<*>){
        // A 404 also restarts the conversation in the helper; the error always goes on to the host
        // activity, which must be a BaseActivitiesActivity or the cast throws.
        if (errorResult.errorCode == 404) {
            helper.restartConversation()
        }
        (activity as BaseActivitiesActivity).handleError(errorResult)
    }

    override fun onDestroy() {
        super.onDestroy()
        helper.onDestroy()
    }

    private val PERMISSIONS_CODE = 1001
    private fun recordingPermissionsAvailable(): Boolean {
        // With no context attached there is nothing to check, so playback is refused.
        context ?: return false
        if (!context!!.audioRecordingPermissionsAvailable()) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSIONS_CODE)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored; for example, permissions [RECORD_AUDIO] with
        // grantResults [PERMISSION_GRANTED] starts the conversation, while a denial leaves it
        // idle.
        if (requestCode == PERMISSIONS_CODE) {
            for ((i, permission) in permissions.withIndex()) {
                if (permission == Manifest.permission.RECORD_AUDIO) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        startConversation()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Audio stops whenever the fragment pauses, so a running playback does not continue in the
        // background.
        soundUtils.stopAudio()
    }

    override fun onResume() {
        super.onResume()
        // Autoplay resumes only when the helper holds exactly one item: size 1 restarts, while
        // size 0 or 3 does nothing. The size check already implies isNotEmpty.
        if (helper.conversation.isNotEmpty() && helper.conversation.size == 1) {
            startConversation()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Detaching always sends the helper's current nextSession finish URL to the view model.
        onFinish(helper.nextSession)
    }
}
