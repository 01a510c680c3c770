/*
 * Runs one pronunciation question: when a question arrives, a PronunciationHelper is built around
 * the fragment's views and sound players, and it calls back here with a recording. makeServiceCall
 * stores the option and posts the recording to the repository. A scored result goes to the base
 * class's setResult, and onResultReady shows a PronunciationResult payload and plays the answer
 * sound. onQuestionReceived must run before updateQuestion, and makeServiceCall before
 * onResultReady or updateQuestion, because both lateinit fields are set only there.
 */
package com.norvofen.arabits.activities.view.pronunciation

import androidx.lifecycle.lifecycleScope
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.pronounce.PronunciationResult
import com.norvofen.arabits.activities.network.pronounce.PronounceRepository
import com.norvofen.arabits.activities.util.PronunciationScoreCalculator
import com.norvofen.arabits.activities.util.SoundPoolManager
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.base.utils.displayToUser

import java.io.File

import kotlinx.android.synthetic.main.fragment_pronounce.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

class PronunciationFragment : BaseActivitiesFragment(R.layout.fragment_pronounce),
    PronunciationHelper.PronunciationListener {

    /**
     * Locale code sent with every prediction request, together with the option's
     * pronunciationText.
     */
    val localeArabic = "ar"
    private lateinit var activityQuestion: Question
    private lateinit var questionOption: QuestionOption
    internal val repo: PronounceRepository by inject()
    /**
     * Stays null until the first question arrives, so every ?. call made before then does nothing.
     */
    internal var pronunciationHelper: PronunciationHelper? = null
    /**
     * Built on first use with the fragment's context at that moment.
     */
    private val playMultipleAudioUtils by lazy { SoundPoolManager(context) }

    override fun makeServiceCall(file: File, option: QuestionOption) {
        // Stored before the request so that onResultReady and updateQuestion can use the same
        // option.
        questionOption = option
        makeNetworkCall(file, option)
    }

    override fun updateQuestion() {
        this.onQuestionAnswered(activityQuestion, questionOption)
    }

    override fun onNextPressed() {
        this.onForwardPressed()
    }

    override fun onExitPressed() {
        super.onClosePressed()
    }

    override fun onQuestionReceived(question: Question) {
        activityQuestion = question
        pronunciationHelper = PronunciationHelper(this,
            pronounceHolder,
            soundUtils,
            imageErrorCallback,
            this,
            playMultipleAudioUtils
        )
        // The listener is set before the helper gets the question.
        pronunciationHelper?.initListener()
        pronunciationHelper?.onQuestionReceived(question)

        if (shouldAutoPlayAudio()) pronunciationHelper?.autoPlaySpeakerClick()
    }

    /**
     * Only a PronunciationResult payload updates the views and is kept on the option; for any
     * other payload the answer sound still plays.
     */
    override fun onResultReady(correct: Boolean, payload: Any?) {
        if (payload is PronunciationResult) {
            pronunciationHelper?.setResult(payload)
            pronunciationHelper?.showResetButton()
            // Kept on the option so that updateQuestion sends the result along with the answer.
            questionOption.payload = payload
        }
        CoroutineScope(Dispatchers.IO).launch {
            soundUtils.playAnswerSound(correct)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pronunciationHelper?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Stops playback whenever the fragment leaves the foreground.
        pronunciationHelper?.stopAudio()
    }

    /**
     * Shows the loading and reset views first, then posts the recording off the main thread; the
     * result is applied on Main because it updates views, and is dropped once the view is destroyed.
     */
    private fun makeNetworkCall(audioFile: File, option: QuestionOption) {
        pronunciationHelper?.showLoading()
        pronunciationHelper?.showResetView()
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val response = repo.predictAsync(option.pronunciationText, localeArabic, audioFile)

            withContext(Dispatchers.Main) {
                when (response) {
                    is Success -> {
                        // The pass threshold is decided by PronunciationScoreCalculator from the
                        // returned score alone.
                        val passed = PronunciationScoreCalculator.isPassed(response.data.score)
                        setResult(passed, response.data)
                    }

                    is ErrorResult -> {
                        handleError(response)
                        // On failure the helper goes back to its blank state, so the user can
                        // record again.
                        pronunciationHelper?.startFromBlank()
                        pronounceHolder.displayToUser(getString(R.string.error_message))
                    }
                }
            }
        }
    }
}
