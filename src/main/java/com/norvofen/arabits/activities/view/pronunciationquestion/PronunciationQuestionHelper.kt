/*
 * Runs one pronunciation question screen. It fills the statement, text, image and speaker views
 * from the first option of a Question, then records the learner's voice when the mic is tapped. A
 * countdown timer animates the square progress bar around the mic and stops recording when it
 * finishes, and tapping the mask stops it early. When RecordingUtil reports a finished file, the
 * timer is cancelled and the file goes to the listener with the stored option. Whenever the shared
 * sound player enters the Playing state, any recording is stopped. setQuestion must run before a
 * recording completes, or nothing is sent.
 */
package com.norvofen.arabits.activities.view.pronunciationquestion

import android.Manifest
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.model.isNotQuestionSentence
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.util.RecordingUtil
import com.norvofen.arabits.activities.view.enableForwardButton
import com.norvofen.arabits.activities.view.pronunciation.PronunciationHelper
import com.norvofen.arabits.activities.view.pronunciation.customview.SquareProgressBar
import com.norvofen.arabits.base.utils.audioRecordingAndStoragePermissionsAvailable
import com.norvofen.arabits.base.utils.getProgressInt
import com.norvofen.arabits.base.utils.safeMinus
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.showWithoutLayoutChange
import com.norvofen.arabits.base.utils.startTimer
import com.norvofen.arabits.dashboard.utils.SoundUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File

class PronunciationQuestionHelper(
    val fragment: PronunciationQuestionFragment,
    private val listener: PronunciationHelper.PronunciationListener,
    private val imageErrorCallback: Callback,
    val soundUtils: QuestionSoundsUtil
) : RecordingUtil.RecordingListener {
    /**
     * Views are looked up once, when the helper is built. If the fragment has no view yet, each
     * stays null and every later safe call on it does nothing.
     */
    private val speakerIV: ImageView? =
        fragment.view?.findViewById(R.id.holderPronounceQuestionFragmentQuestionHolderListeningIV)
    private val statementTV: TextView? =
        fragment.view?.findViewById(R.id.holderPronounceQuestionFragmentQuestionHolderStatementTV)
    private val textTV: TextView? =
        fragment.view?.findViewById(R.id.holderPronounceQuestionFragmentQuestionHolderTV)
    private val questionIV: ImageView? =
        fragment.view?.findViewById(R.id.holderPronounceQuestionFragmentQuestionHolderIV)
    val questionButtonProgressBar: SquareProgressBar? =
        fragment.view?.findViewById(R.id.holderPronounceQuestionFragmentPronounceMicBtnProgressButton)
    private val questionMicButton: ImageView? =
        fragment.view?.findViewById(R.id.holderPronounceQuestionFragmentPronounceMicBtnIV)
    private val nextButton: ImageView? =
        fragment.view?.findViewById(R.id.activityPronounceFragmentNextBtn)
    private val frameMask: FrameLayout? = fragment.view?.findViewById(R.id.frameMask)
    private val questionCount: TextView? =
        fragment.view?.findViewById(R.id.activityPronounceQuestionFragmentCountTV)
    /**
     * RecordingUtil reports back through this helper's onCompleted, onStarted and onError.
     */
    val recordingUtil = RecordingUtil(this, fragment.context)
    var countDownTimer: CountDownTimer? = null
    /**
     * Set by setQuestion. While it is null, a finished recording is dropped and no service call is
     * made.
     */
    private var questionOption: QuestionOption? = null

    init {
        // The fragment is the lifecycle owner, so updates stop with its lifecycle. Only the
        // Playing state reacts; every other state is ignored.
        soundUtils.audioState.observe(fragment, Observer { state ->
            state?.let {
                when (state) {
                    SoundUtils.MPState.Playing -> {
                        recordingUtil.stopRecording()
                    }
                    else -> {}
                }
            }
        })
    }

    override fun onCompleted(file: File) {
        // stopTimer also runs the timer's finish callback, so the bar is hidden and the mic shown
        // again even when recording ended before the countdown did.
        stopTimer()
        questionOption?.let {
            listener.makeServiceCall(file, it)
        }
    }

    override fun onStarted() {
    }

    override fun onError() {
    }

    fun setQuestion(question: Question) {
        // Only the first option is used. A question with an empty options list throws here.
        val questionOption = question.options[0]
        val questionStatement = question.questionContent.questionText ?: ""
        if (questionStatement.isNotBlank())
            populateStatement(questionStatement)
        if (questionOption.text.isNullOrEmpty().not()) {
            val description = questionOption.text.orEmpty()
            setDescription(description)
        }
        // The image is shown only for an option whose text passes isNotQuestionSentence. A null
        // text is checked as an empty string.
        if (questionOption.hasImage() && questionOption.text.orEmpty().isNotQuestionSentence()) {
            setImage(questionOption.imageURL)
        }
        if (questionOption.hasAudio()) {
            loadAudio(questionOption.audioURL, speakerIV)
        }
        // The question number is written only in test mode.
        if (question.isTest)
        {
            questionCount?.text = question.questionNumber
        }
        // The mic is shown again and the next button disabled for every new question.
        showWithoutLayoutChange(questionMicButton, true)
        this.questionOption = questionOption
        nextButton?.let { nextButton->
            nextButton.enableForwardButton(false)
        }
    }

    private fun loadAudio(url: String, speakerIV: ImageView?) {
        soundUtils.setSound(speakerIV, url, fragment)
    }

    private fun populateStatement(questionStatement: String) {
        show(statementTV, true)
        statementTV?.text = questionStatement
    }


    private fun setDescription(description: String) {
        show(textTV, true)
        textTV?.text = description
    }


    private fun setImage(url: String) {
        show(questionIV, true)
        Picasso.get().load(url).into(questionIV, imageErrorCallback)
    }


    fun initListener() {
        frameMask?.setOnClickListener {
            showButtonProgressBar(false)
            recordingUtil.stopRecording()
        }

        questionMicButton?.setOnClickListener {
            // Without the permissions, a tap only asks for them under request code 1001 and starts
            // nothing. A later tap is needed once they are granted.
            if (it.context.audioRecordingAndStoragePermissionsAvailable()) {
                showButtonProgressBar()
                recordingUtil.startRecording()
                // Any prompt audio is stopped after the recorder has been started.
                soundUtils.stopAudio()
                // Progress updates on each tick; recording stops when the timer finishes
                countDownTimer = startTimer({
                    // The tick value is subtracted from 10000 and getProgressInt turns the result
                    // into the bar's integer progress. The bar fills as the countdown runs down.
                    val progress = 10000F.safeMinus(it).getProgressInt()
                    Log.d("isrunning cancel", "" + progress)
                    questionButtonProgressBar?.setProgresss(progress)
                    questionButtonProgressBar?.setRoundedCorners(true, 120F)

                }, {
                    // A countdown that runs to its end stops the recorder and restores the mic.
                    recordingUtil.stopRecording()
                    showButtonProgressBar(false)
                })
            } else
            {
                fragment.activity?.let {
                    ActivityCompat.requestPermissions(
                        it,
                        arrayOf(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        1001
                    )
                }
            }
        }
    }

    private fun stopTimer() {
        countDownTimer?.cancel()
        // cancel alone does not run onFinish, so it is called directly. This stops the recorder
        // and hides the progress bar at once.
        countDownTimer?.onFinish()
    }

    /**
     * The progress bar and the click-catching mask appear and disappear together. The mic is
     * hidden whenever they are shown, without shifting the layout.
     */
    fun showButtonProgressBar(show: Boolean = true) {
        show(questionButtonProgressBar, show)
        show(frameMask, show)
        showWithoutLayoutChange(questionMicButton, !show)
    }

    /**
     * Releases the recorder. It is meant to be called when the owning fragment is destroyed.
     */
    fun onDestroy() {
        recordingUtil.onDestroy()
    }

    /**
     * Playback is started by a simulated tap on the speaker view. It therefore depends on whatever
     * click handling that view was given when the audio was set.
     */
    fun autoPlaySpeakerClick(question: Question) {
        if (question.options[0].hasAudio())
            speakerIV?.performClick()
    }
}
