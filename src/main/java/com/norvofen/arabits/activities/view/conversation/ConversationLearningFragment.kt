package com.norvofen.arabits.activities.view.conversation

import android.Manifest
import android.content.pm.PackageManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.BaseActivitiesActivity
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.conversation.ConversationItem
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasJson
import com.norvofen.arabits.activities.model.jsonPath
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enablePurpleNavigationButtonWithAlpha
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.utils.audioRecordingPermissionsAvailable
import com.norvofen.arabits.base.utils.show
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * This Fragment is used to render conversation activity
 */
open class ConversationLearningFragment :
    BaseActivitiesFragment(R.layout.fragment_conversation_learning),
    ConversationDisplayHelper.ConversationListener {

    /**
     * Built lazily because requireView() only works once the view exists, so the first access must
     * come after view creation.
     */
    private val helperLazy = lazy {
        ConversationDisplayHelper(
            requireView().findViewById<RecyclerView>(R.id.activityConversationFragmentRecyclerView),
            imageErrorCallback,
            soundUtils,
            this
        )
    }
    private val helper: ConversationDisplayHelper by helperLazy

    private val vm: ConversationViewModel by viewModel()

    /**
     * Observer to observe conversation change. This value will be set after parsing json file
     */
    private val conversationObserver: Observer<List<ConversationItem>> =
        Observer<List<ConversationItem>> { conversation ->
            if (shouldShowQuickTip()) {
                (activity?.let {
                    // Loading continues only from the dialog's callback, so the conversation is
                    // shown after the tip is dismissed; in a test it is shown at once.
                    ConversationQuickTipDialog(it, {
                        onConversationLoaded(conversation)
                    })
                })?.show()
            } else onConversationLoaded(conversation)
        }
    private val stateObserver = Observer<BaseViewModel.BaseState> {
        showLoading(it == BaseViewModel.BaseState.Loading)
    }
    private val errorObserver = Observer<ErrorResult<Any?>> {
        handleErrorInActivity(it)
    }

    private val PERMISSIONS_CODE: Int = 1001

    override fun onQuestionReceived(question: Question) {
        if (question.hasAssets() && question.hasJson()) {
            val jsonPath: String = question.jsonPath
            vm.fetchConversation(jsonPath)
        } else {
            handleErrorInActivity(ErrorResult(1021, "Error loading JSON"))
        }
    }

    /**
     * This method will be invoked after conversation parsing will be finished
     */
    private fun onConversationLoaded(conversation: List<ConversationItem>) {
        helper.setConversation(conversation)
        startConversation()
    }

    private fun startConversation() {
        // Without the recording permission this returns after a permission request, and autoplay
        // resumes from onRequestPermissionsResult once it is granted.
        if (recordingPermissionsAvailable()) helper.startConversationAutoPlay()
    }

    override fun onConversationStarted() {
        // Next stays disabled only while autoplay runs, so the user cannot skip a conversation
        // that is playing.
        if (helper.autoPlay) {
            requireView().findViewById<ImageView>(R.id.activityConversationFragmentNextBtn)
                .enablePurpleNavigationButtonWithAlpha(false)
        }
        enableReplayButton(false)
    }

    override fun onConversationFinished() {
        enableReplayButton()
        requireView().findViewById<ImageView>(R.id.activityConversationFragmentNextBtn)
            .enablePurpleNavigationButtonWithAlpha(true) {nextPressed()}
    }

    private fun nextPressed() {
        // Marks the answer before moving forward, because this activity has no right or wrong
        // answer of its own.
        markQuestionRandomly()
        onForwardPressed()
    }

    private fun enableReplayButton(enable: Boolean = true) {
        if (enable) {
            requireView().findViewById<LinearLayout>(R.id.activityConversationResetButton)
                .show(true)
            // Replay restarts through startConversation, so the permission check runs again on
            // every replay.
            requireView().findViewById<LinearLayout>(R.id.activityConversationResetButton)
                .setOnClickListener {
                    startConversation()
                }
        } else {
            requireView().findViewById<LinearLayout>(R.id.activityConversationResetButton)
                .show(false)
            requireView().findViewById<LinearLayout>(R.id.activityConversationResetButton)
                .setOnClickListener(null)
        }
    }

    override fun viewCreated() {
        super.viewCreated()
        // Observers are bound to the fragment itself rather than to the view lifecycle.
        vm.error.observe(this, errorObserver)
        vm.state.observe(this, stateObserver)
        vm.conversation.observe(this, conversationObserver)
    }

    override fun onResultReady(correct: Boolean, payload: Any?) {
        // Nothing to do in this Fragment
    }

    /**
     * This method will be invoked to show/hide loading
     */
    private fun showLoading(show: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.activityConversationFragmentLoader)
            .show(show)
    }

    /**
     * This method will be invoked to call handleError of BaseActivitiesActivity
     */
    private fun handleErrorInActivity(error: ErrorResult<Any?>) {
        (activity as BaseActivitiesActivity).handleError(error)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The helper is lazy and needs the view to be created, which is gone by now, so it is
        // destroyed only if it was ever used.
        if (helperLazy.isInitialized()) helper.onDestroy()
        MyVisualizer.destroy()
    }

    /**
     * asks for permissions if not already granted
     * */
    private fun recordingPermissionsAvailable(): Boolean {
        val context = context ?: return false
        // Returns false and asks for the permission when it is missing; the caller must not start
        // playback on false.
        return if (!context.audioRecordingPermissionsAvailable()) {
            //we are going to ask for permissions
            requestPermissions(
                arrayOf(
                    Manifest.permission.RECORD_AUDIO
                ), PERMISSIONS_CODE
            )
            false
        } else true
    }

    /**
     * [onRequestPermissionsResult] handles the result for given [PERMISSIONS_CODE] and starts conversation
     * */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_CODE) {
            for (i in permissions.indices) {
                val permission = permissions[i]
                // Permissions and grantResults share the same index; a cancelled request yields
                // empty arrays, so the loop does nothing.
                val grantResult = grantResults[i]
                if (permission == Manifest.permission.RECORD_AUDIO && grantResult == PackageManager.PERMISSION_GRANTED) {
                    //permission was successful
                    startConversation()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Audio and the visualizer stop on pause, and nothing restarts them on resume; the user
        // must press replay.
        soundUtils.stopAudio()
        MyVisualizer.destroy()
    }
}
