/*
 * Runs a handwriting question. When a question arrives, the first option is taken, the drawing
 * canvas is cleared, and the option's demo GIF, statement text, image and audio are filled in. The
 * first touch on the canvas turns the forward button into a submit action. Submitting saves the
 * drawing to a file and sends it, with the option's description, to the repository for a
 * prediction. On success the correct flag goes to setResult and the reset button appears, while
 * the timer view doubles as a spinning loading indicator and later holds the result icon.
 */
package com.norvofen.arabits.activities.view.writing

import androidx.lifecycle.lifecycleScope
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.gifURL
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.hasGif
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.network.writing.WritingRepository
import com.norvofen.arabits.activities.util.GIFUtils
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableForwardButton
import com.norvofen.arabits.activities.view.getInfiniteSpinAnimation
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.base.utils.show
import com.squareup.picasso.Picasso
import java.io.File
import kotlinx.android.synthetic.main.fragment_writing.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject

class WritingFragment : BaseActivitiesFragment(R.layout.fragment_writing) {
    internal val repo: WritingRepository by inject()
    private val gifUtils: GIFUtils by inject()
    /**
     * Set only in onQuestionReceived. Drawing, submitting or resetting before a question arrives
     * reads an uninitialised lateinit property and throws.
     */
    private lateinit var option: QuestionOption

    override fun viewCreated() {
        super.viewCreated()
        requireView().activityWritingFragmentResetBtn.setOnClickListener { resetCanvas() }
    }

    override fun onQuestionReceived(question: Question) {
        // first() throws if the question has no options.
        option = question.options.first()
        startFromBlank()
        // Auto-play works by simulating a tap on the speaker view, so it must come after
        // startFromBlank has bound the option's audio to that view.
        if (shouldAutoPlayAudio()) speakerClick()
    }

    private fun speakerClick() = requireView().writingQuestionSpeakerIV?.performClick()

    /**
     * Repeats the opening steps of startFromBlank but does not reload the demo, text, image or
     * audio, so the current option's content stays on screen.
     */
    private fun resetCanvas() {
        requireView().activityWritingFragmentNextBtn.enableForwardButton(false)
        // Reinstalled so that the next touch on the cleared canvas again arms the submit action.
        setDrawListener()
        showResetButton(false)
        showLoading()
        requireView().activityWritingFragmentDrawingCanvas.reset()
    }

    private fun startFromBlank() {
        requireView().activityWritingFragmentNextBtn.enableForwardButton(false)
        setDrawListener()
        showResetButton(false)
        showLoading()
        requireView().activityWritingFragmentDrawingCanvas.reset()
        if (option.hasGif()) {
            setUpDemo(option.gifURL)
            showDemo()
        }
        if (option.text.orEmpty().isNotBlank())
            setText(option.text.orEmpty())
        if (option.hasImage())
            setImage(option.imageURL)
        if (option.hasAudio())
            setAudio(option.audioURL)
    }

    private fun setDrawListener() {
        requireView().activityWritingFragmentDrawingCanvas.setOnTouchStarted {
            touchStarted()
            // Once drawing begins, the timer stops spinning and dims to 0.4 alpha.
            showLoading(false)
        }
    }

    private fun touchStarted() {
        // Replaces any earlier forward action with submit, so pressing forward after drawing sends
        // the drawing instead of moving on.
        requireView().activityWritingFragmentNextBtn.enableForwardButton {
            submit()
        }
    }

    private fun submit() {
        requireView().activityWritingFragmentDrawingCanvas.saveDrawing {
            // The text sent for prediction is the option's description, not the displayed
            // statement text.
            option.description?.let { text ->
                makeNetworkCall(text, it)
            }
        }
    }

    private fun setAudio(audioURL: String) {
        soundUtils.setSoundOption(requireView().writingQuestionSpeakerIV, audioURL)
    }

    private fun setImage(imageURL: String) {
        Picasso.get()
            .load(imageURL)
            .into(requireView().activityWritingQuestionIV)
    }

    private fun setText(text: String) {
        requireView().writingQuestionStatementTV.show(true)
        requireView().writingQuestionStatementTV.text = text
    }

    private fun setUpDemo(gifURL: String) {
        // Pressing the try button closes the demo. Through showDemo(false) this also restores the
        // question controls and starts the spinning timer.
        requireView().writingDemoTryBtn.setOnClickListener {
            showDemo(false)
            requireView().writingDemoProgressBar.show(false)
        }
        if (requireView().writingDemoGifView != null) {
            requireView().writingDemoProgressBar.show(true)
            // The GIF may arrive after the learner has left the screen and its view is gone.
            gifUtils.loadGIF(gifURL, requireView().writingDemoGifView) {
                view?.writingDemoProgressBar.show(false)
            }
        }
    }

    /**
     * The demo and the question controls are shown alternately. With show true, the next button,
     * timer and question image are hidden and the GIF container and try button are shown; with
     * show false it is the reverse.
     */
    private fun showDemo(show: Boolean = true) {
        requireView().activityWritingFragmentNextBtn.show(!show)
        requireView().activityWritingFragmentTimer.show(!show)
        requireView().activityWritingQuestionIV.show(!show)
        requireView().gifviewContainer.show(show)
        requireView().writingDemoTryBtn.show(show)
        showLoading(!show)
    }

    private fun makeNetworkCall(text: String, file: File) {
        showLoading()
        // The prediction call runs on the IO dispatcher, and its result is handled back on Main
        // because it updates views; both are cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val result = repo.predict(text, file)
            withContext(Dispatchers.Main) {
                when (result) {
                    is Success -> {
                        setResult(result.data.correct)
                        markQuestionRandomly()
                        // Rebinds the forward button to onForwardPressed, so after a result the
                        // button advances instead of resubmitting.
                        showResetButton()
                    }
                    is ErrorResult -> handleError(result)
                }
            }
        }
    }

    override fun onResultReady(correct: Boolean, payload: Any?) {
        requireView().activityWritingFragmentTimer?.clearAnimation()
        val resultIcon = if (correct) R.drawable.ic_correct else R.drawable.ic_wrong
        requireView().activityWritingFragmentTimer?.setImageResource(resultIcon)
        requireView().activityWritingFragmentTimer?.imageTintList = null
        requireView().activityWritingFragmentTimer?.alpha = 1f
        // The answer sound is launched in a new scope that is not tied to the view lifecycle, so
        // it is not cancelled when the view is destroyed.
        CoroutineScope(Dispatchers.IO).launch {
            soundUtils.playAnswerSound(correct)
        }
    }

    private fun showResetButton(show: Boolean = true) {
        requireView().activityWritingFragmentResetBtn.show(show)
        requireView().activityWritingFragmentNextBtn?.enableForwardButton(show) {
            onForwardPressed()
        }
    }

    private fun showLoading(show: Boolean = true) {
        // For example, showLoading() gives full opacity with the spin animation, while
        // showLoading(false) gives 0.4 alpha with no animation. Both calls reset the image to the
        // timer drawable, which replaces any result icon.
        val alpha = if (show) 1f else 0.4f
        requireView().activityWritingFragmentTimer?.setImageResource(R.drawable.activity_writing_timer)
        requireView().activityWritingFragmentTimer?.alpha = alpha
        if (show) requireView().activityWritingFragmentTimer?.startAnimation(getInfiniteSpinAnimation())
        else requireView().activityWritingFragmentTimer?.clearAnimation()
    }

    override fun onPause() {
        super.onPause()
        // Stops any question or answer audio so it does not keep playing while the fragment is
        // paused.
        soundUtils.stopAudio()
    }
}
