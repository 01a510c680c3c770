/*
 * Runs one pronunciation exercise on screen. It shows the first option of a question, records the
 * learner's voice and sends the recording to the host. It then shows the scored result with
 * speakers that play back the learner, the reference or both. Control moves in this order:
 * onQuestionReceived sets option and resets the screen; the mic button starts a recording and a
 * countdown; RecordingUtil calls onCompleted, which hands the file to
 * PronunciationListener.makeServiceCall; the host later calls setResult. Every path that reads the
 * lateinit option needs onQuestionReceived to have run first.
 */
package com.norvofen.arabits.activities.view.pronunciation

import android.Manifest
import android.media.SoundPool
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.subtext
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.model.hasSubtext
import com.norvofen.arabits.activities.model.pronounce.PronunciationResult
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.util.RecordingUtil
import com.norvofen.arabits.activities.util.SoundPoolManager
import com.norvofen.arabits.activities.view.enableForwardButton
import com.norvofen.arabits.activities.view.getInfiniteSpinAnimation
import com.norvofen.arabits.activities.view.pronunciation.customview.SquareProgressBar
import com.norvofen.arabits.base.utils.audioRecordingAndStoragePermissionsAvailable
import com.norvofen.arabits.base.utils.getProgressInt
import com.norvofen.arabits.base.utils.invisible
import com.norvofen.arabits.base.utils.safeMinus
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.startTimer
import com.norvofen.arabits.dashboard.utils.SoundUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PronunciationHelper(
    private val frag: Fragment,
    rootView: View,
    private val soundUtils: QuestionSoundsUtil,
    private val imageErrorCallback: Callback,
    private val listener: PronunciationListener,
    private val soundPoolManager: SoundPoolManager
) : RecordingUtil.RecordingListener {

    /**
     * Passing this as the listener routes the recorder's callbacks into onStarted, onCompleted and
     * onError below. frag.context is read once, at construction.
     */
    private val recordingUtil = RecordingUtil(this, frag.context)
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set only by onQuestionReceived. Reading it earlier in startFromBlank, autoPlaySpeakerClick,
     * onCompleted or setResult throws UninitializedPropertyAccessException.
     */
    private lateinit var option: QuestionOption
    private val resetButton = rootView.findViewById<ImageView>(R.id.activityPronounceFragmentResetBtn)
    /**
     * Nullable lookups, because the inflated layout may not contain these views; every later use
     * goes through a safe call or a nullable-receiver extension.
     */
    private val micButton: ImageButton? = rootView.findViewById(R.id.activityPronounceMicBtnIV)
    private val progressBarButton: SquareProgressBar? =
        rootView.findViewById(R.id.activityMcqPronounceMicBtnProgressButton)
    private val frameMask = rootView.findViewById<FrameLayout>(R.id.frameMask)
    private val nextButton = rootView.findViewById<ImageView>(R.id.activityPronounceFragmentNextBtn)
    private val speaker: ImageView? = rootView.findViewById(R.id.pronounceQuestionSpeakerIV)
    private val timerSpin = rootView.findViewById<ImageView>(R.id.activityPronounceFragmentTimer)
    private val questionImage = rootView.findViewById<ImageView>(R.id.activityPronounceQuestionIV)
    private val questionText = rootView.findViewById<TextView>(R.id.activityPronounceQuestionStatementTV)
    private val descriptionText: TextView? = rootView.findViewById(R.id.pronounceDescription)
    private val questionHolder = rootView.findViewById<ViewGroup>(R.id.activityPronounceFragmentQuestionHolder)
    private val listenToYouSpeakerIV: ImageView? = rootView.findViewById(R.id.pronounceQuestionListenSpeakerIV)
    private val referenceSpeakerIV: ImageView? = rootView.findViewById(R.id.pronounceQuestionReferenceSpeakerIV)
    private val compareSpeakerIV = rootView.findViewById<ImageView>(R.id.pronounceQuestionCompareSpeakerIV)
    private val ratingBar = rootView.findViewById<RatingBar>(R.id.pronounceQuestionRatingBar)

    private var idleResource: Int = 0
    var soundPool: SoundPool? = null

    /**
     * Observing with the fragment as lifecycle owner ties the subscription to the fragment.
     * Whenever question audio enters the Playing state, any recording in progress is stopped, so
     * playback and recording never overlap.
     */
    init {
        soundUtils.audioState.observe(frag, Observer {
            when (it) {
                SoundUtils.MPState.Playing -> recordingUtil.stopRecording()
                else -> {}
            }
        })
    }

    interface PronunciationListener {
        fun onNextPressed()
        fun onExitPressed()
        fun makeServiceCall(file: File, option: QuestionOption)
        fun updateQuestion()
    }

    override fun onStarted() {

    }

    /**
     * The recorder has produced its file. The mic is hidden and the countdown is torn down before
     * the file goes upstream together with the option it belongs to.
     */
    override fun onCompleted(file: File) {
        micButton.show(false)
        stopTimer()
        listener.makeServiceCall(file, option)
    }

    override fun onError() {

    }

    /**
     * Must be called once after construction; until then none of the reset, mask or mic buttons
     * respond.
     */
    fun initListener() {
        resetButton.setOnClickListener {
            startFromBlank()
        }
        // The mask is shown together with the progress bar during recording, so a tap anywhere on
        // it ends the recording early and removes the overlay.
        frameMask.setOnClickListener {
            showButtonProgressBar(false)
            recordingUtil.stopRecording()
        }
        micButton?.setOnClickListener {
            // Without permission, the system dialog is requested and nothing is recorded on this
            // tap. The user has to tap the mic again after granting.
            if (!audioRecordingAndStoragePermissionsAvailable(it.context)) {
                frag.activity?.let { activity ->
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        ),
                        1001
                    )
                }
            } else {
                onRecordingStart()
            }
        }
    }

    /**
     * Order matters: the overlay goes up, question audio is silenced (which would otherwise stop
     * the recording through the observer), and the mic is hidden before recording begins. The
     * countdown's finish handler stops the recording, so the recording length is bounded by the
     * timer.
     */
    private fun onRecordingStart() {
        showButtonProgressBar()
        soundUtils.stopAudio()
        micButton.show(false)
        recordingUtil.startRecording()

        countDownTimer = startTimer({
            // Each tick's value is subtracted from 10000 and converted with getProgressInt, so the
            // square bar fills as the countdown runs down.
            val progress = getProgressInt(safeMinus(10000f, it))
            Log.d("isrunning cancel", "" + progress)
            progressBarButton?.setProgresss(progress)
            progressBarButton?.setRoundedCorners(true, 120f)
        }, {
            recordingUtil.stopRecording()
            showButtonProgressBar(false)
        })
    }

    fun onDestroy() {
        recordingUtil.onDestroy()
    }

    /**
     * CountDownTimer.cancel suppresses its own onFinish, so onFinish is called directly to make
     * the finish work run once even when stopping early.
     */
    private fun stopTimer() {
        countDownTimer?.cancel()
        countDownTimer?.onFinish()
    }

    private fun showButtonProgressBar(show: Boolean = true) {
        progressBarButton.show(show)
        frameMask.show(show)
    }

    /**
     * Only the first option is used. An empty options list makes first() throw
     * NoSuchElementException.
     */
    fun onQuestionReceived(question: Question) {
        option = question.options.first()
        startFromBlank()
    }

    /**
     * Simulates a tap so playback goes through the click handler that setAudio installed; skipped
     * when the option has no audio.
     */
    fun autoPlaySpeakerClick() {
        if (option.hasAudio()) {
            speaker?.performClick()
        }
    }

    /**
     * Returns the screen to its pre-recording state. It hides reset and loading, restores the mic
     * background, hides the result holder, zeroes the rating and disables next, then fills in
     * whichever text, subtext, image and audio the option has.
     */
    fun startFromBlank() {
        showResetButton(show = false)
        showLoading(show = false)
        setButtonBackground(R.drawable.bg_button_enable_blue)
        resetView()
        nextButton.enableForwardButton(false)
        // A blank or null text leaves questionText untouched rather than showing an empty label.
        if (option.text.orEmpty().isNotBlank()) {
            setText(option.text.orEmpty())
        }
        if (option.hasSubtext()) {
            setDescription(option.subtext)
        }
        if (option.hasImage()) {
            setImage(option.imageURL)
        }
        if (option.hasAudio()) {
            setAudio(option.audioURL)
        }
    }

    private fun setDescription(description: String) {
        descriptionText?.text = description
    }

    private fun setAudio(audioURL: String) {
        soundUtils.setSoundOption(
            speaker,
            audioURL,
            R.drawable.ic_speaker_round_idle,
            R.drawable.ic_speaker_round_playing,
            { speakerClicked() },
            { setCompareImageResource() }
        )
    }

    /**
     * Picasso loads asynchronously; load failures are reported through the injected
     * imageErrorCallback.
     */
    private fun setImage(imageURL: String) {
        questionImage.show(true)
        Picasso.get().load(imageURL).into(questionImage, imageErrorCallback)
    }

    private fun setText(text: String) {
        questionText.show(true)
        questionText.text = text
    }


    /**
     * The mic and reset buttons are shown as opposites, so exactly one of them is visible.
     */
    fun showResetButton(show: Boolean = true) {
        micButton.show(!show)
        resetButton.show(show)
    }

    /**
     * The spinner animation is started only when shown and cleared otherwise, so no infinite
     * rotation keeps running on a hidden view.
     */
    fun showLoading(show: Boolean = true) {
        val alpha = if (show) 1f else 0.4f
        timerSpin.show(show)
        timerSpin.setImageResource(R.drawable.activity_writing_timer)
        timerSpin.alpha = alpha
        if (show) {
            timerSpin.startAnimation(getInfiniteSpinAnimation())
        } else {
            timerSpin.clearAnimation()
        }
    }

    private fun setButtonBackground(backgroundRes: Int) {
        // If the fragment is detached, context is null and the mic background is set to null.
        micButton?.background = frag.context?.let { ContextCompat.getDrawable(it, backgroundRes) }
    }

    /**
     * With the default true, the result holder is hidden, reset and next become invisible (keeping
     * their layout space), the mic is shown and the rating goes back to 0.
     */
    private fun resetView(show: Boolean = true) {
        questionHolder.show(!show)
        resetButton.invisible(show)
        nextButton.invisible(show)
        micButton.show(show)
        ratingBar.rating = 0f
    }

    fun showResetView(show: Boolean = true) {
        micButton.show(!show)
        timerSpin?.visibility = View.VISIBLE
        nextButton?.visibility = View.VISIBLE
    }

    /**
     * Called by the host once scoring returns. It stops and hides the spinner, reveals the result
     * holder, and wires the three playback speakers to the recorded wav path. It then adjusts
     * spacing, lets the host refresh, hides the mic and enables next, which routes to
     * onNextPressed.
     */
    fun setResult(result: PronunciationResult) {
        val wavFile = result.wavFile
        timerSpin.clearAnimation()
        updateTimerView()
        showPhonemeView()
        initPlayListener(wavFile)
        updateViewDynamically()
        listener.updateQuestion()
        showMicButton(false)
        nextButton.enableForwardButton(true) {
            listener.onNextPressed()
        }
    }

    private fun showMicButton(show: Boolean = true) {
        micButton.show(show)
    }

    /**
     * The word sits closer to the top when an image is present: the top margin is 100 with an
     * image and 300 without, in pixels.
     */
    private fun updateViewDynamically() {
        if (option.hasImage()) {
            setDynamicMarginForWord(100)
        } else {
            setDynamicMarginForWord(300)
        }

    }

    /**
     * The learner speaker plays the recorded wav and the reference speaker plays the option's
     * audio. Each completion resets the compare icon so it never stays in the playing state.
     */
    private fun initPlayListener(wavFile: String) {
        soundUtils.setSoundOption(
            listenToYouSpeakerIV,
            wavFile,
            R.drawable.ic_speaker_round_idle,
            R.drawable.ic_speaker_round_playing,
            { listenToYouSpeakerIVClicked() },
            { setCompareImageResource() }
        )
        soundUtils.setSoundOption(
            referenceSpeakerIV,
            option.audioURL,
            R.drawable.ic_purple_speaker,
            R.drawable.ic_speaker_round_playing,
            { referenceSpeakerIVClicked() },
            { setCompareImageResource() }
        )

        // Compare loads the recorded wav into the sound pool and plays the reference audio on two
        // independent IO coroutines, with no ordering between them. The compare icon returns to
        // idle when the reference audio completes.
        compareSpeakerIV.setOnClickListener {
            compareSpeakerIVClicked()
            idleResource = R.drawable.ic_compare_speaker_idle
            compareSpeakerIV?.setImageResource(R.drawable.ic_compare_speaker_play)
            CoroutineScope(Dispatchers.IO).launch {
                soundPoolManager.createSoundPool(wavFile)
            }
            CoroutineScope(Dispatchers.IO).launch {
                soundUtils.playAudio(option.audioURL, onCompletion = { setCompareImageResource() })
            }
        }
    }

    private fun setCompareImageResource() {
        compareSpeakerIV?.setImageResource(R.drawable.ic_compare_speaker_idle)
    }

    /**
     * Each speaker handler resets the other speakers' icons to idle, so only the tapped speaker
     * shows a playing state.
     */
    private fun listenToYouSpeakerIVClicked() {
        compareSpeakerIV?.setImageResource(R.drawable.ic_compare_speaker_idle)
        referenceSpeakerIV?.setImageResource(R.drawable.ic_purple_speaker)
        speaker?.setImageResource(R.drawable.ic_speaker_round_idle)
    }

    private fun referenceSpeakerIVClicked() {
        compareSpeakerIV?.setImageResource(R.drawable.ic_compare_speaker_idle)
        listenToYouSpeakerIV?.setImageResource(R.drawable.ic_speaker_round_idle)
        speaker?.setImageResource(R.drawable.ic_speaker_round_idle)

    }

    private fun compareSpeakerIVClicked() {
        referenceSpeakerIV?.setImageResource(R.drawable.ic_purple_speaker)
        listenToYouSpeakerIV?.setImageResource(R.drawable.ic_speaker_round_idle)
        speaker?.setImageResource(R.drawable.ic_speaker_round_idle)
    }

    private fun speakerClicked() {
        referenceSpeakerIV?.setImageResource(R.drawable.ic_purple_speaker)
        listenToYouSpeakerIV?.setImageResource(R.drawable.ic_speaker_round_idle)
        compareSpeakerIV?.setImageResource(R.drawable.ic_compare_speaker_idle)
    }


    private fun updateTimerView() {
        timerSpin.show(false)
    }

    private fun showPhonemeView() {
        questionHolder.show(true)
    }

    /**
     * The cast requires questionText's parent to be a ConstraintLayout; otherwise it throws
     * ClassCastException. Assigning layoutParams back triggers the relayout.
     */
    private fun setDynamicMarginForWord(dimension: Int) {
        val param = questionText.layoutParams as ConstraintLayout.LayoutParams
        param.setMargins(0, dimension, 0, 0)
        questionText.layoutParams = param
    }

    fun stopAudio() {
        soundUtils.stopAudio()
    }


}
