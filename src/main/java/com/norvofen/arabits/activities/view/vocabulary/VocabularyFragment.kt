/*
 * Shows one vocabulary question and unlocks forward navigation once it has been heard. When a
 * question arrives, each part it has (audio, image, text, subtext) is put into its view and the
 * next button is disabled. Finishing playback, or getting a question that is already answered,
 * calls listeningComplete, which marks the question and enables the button. On resume the speaker
 * is clicked after a delay so the sound starts by itself, and pausing stops it.
 */
package com.norvofen.arabits.activities.view.vocabulary

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.subtext
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.model.hasSubtext
import com.norvofen.arabits.activities.model.hasText
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableNavigationButtonWithAlpha
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.dashboard.utils.SoundUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VocabularyFragment : BaseActivitiesFragment(R.layout.fragment_vocabulary) {

    /**
     * Nothing is done with the result; navigation here is driven only by listeningComplete.
     */
    override fun onResultReady(correct: Boolean, payload: Any?) {}

    override fun onQuestionReceived(question: Question) {
        if (question.hasAudio()) setSound(question.audioURL)
        if (question.hasImage()) setImage(question.imageURL)
        if (question.hasText()) setText(question.text)
        if (question.hasSubtext()) setSubtext(question.subtext)
        // Runs after the parts are filled so the next button starts disabled; the isAnswered check
        // below may enable it again straight away.
        setUpNavigation()

        //if the question has already been answered, just mark the session as complete
        if (question.isAnswered) listeningComplete()
    }

    private fun setUpNavigation() {
        val nextBtn = requireView().findViewById<ImageView>(R.id.activityVocabularyFragmentNextBtn)
        nextBtn.enableNavigationButtonWithAlpha(false)
    }

    private fun setText(text: String) {
        requireView().findViewById<TextView>(R.id.vocabularyQuestionStatementTV).show(true)
        requireView().findViewById<TextView>(R.id.vocabularyQuestionStatementTV).text = text
    }

    private fun setSubtext(text: String) {
        requireView().findViewById<TextView>(R.id.vocabularyQuestionSubtextTV).show(true)
        requireView().findViewById<TextView>(R.id.vocabularyQuestionSubtextTV).text = text
    }

    private fun setImage(imageURL: String) {
        requireView().findViewById<ImageView>(R.id.vocabularyQuestionIV).show(true)
        requireView().findViewById<ProgressBar>(R.id.vocabularyQuestionPB).show(true)
        // The progress bar shown above is hidden on both success and error, so a failed load does
        // not leave it showing.
        Picasso
            .get()
            .load(imageURL)
            .into(requireView().findViewById<ImageView>(R.id.vocabularyQuestionIV),
                object : Callback {
                    override fun onSuccess() {
                        requireView().findViewById<ProgressBar>(R.id.vocabularyQuestionPB).show(false)
                    }
                    override fun onError(e: Exception?) {
                        requireView().findViewById<ProgressBar>(R.id.vocabularyQuestionPB).show(false)
                    }
                }
            )
    }

    private fun setSound(audioURL: String) {

        //disable the sound q icon
        requireView().findViewById<ImageView>(R.id.vocabularyQuestionSpeakerIV).isEnabled = false

        //Sound config
        soundUtils.setSound(requireView().findViewById(R.id.vocabularyQuestionSpeakerIV), audioURL, this)

        //listen for completion and respond (re-enabling the icon)
        soundUtils.audioState.observe(this, Observer<SoundUtils.MPState> { event ->

            event.let {
                // Only Complete is handled: it unlocks navigation and re-enables the speaker icon
                // disabled at the start of setSound; other playback states are ignored.
                when (it) {
                    SoundUtils.MPState.Complete -> {
                        listeningComplete()
                        requireView().findViewById<ImageView>(R.id.vocabularyQuestionSpeakerIV).isEnabled = true
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * Can run more than once, for an answered question and again after each completed playback;
     * each call marks the question again and sets a new click handler on the next button.
     */
    private fun listeningComplete() {
        markQuestionRandomly()

        //show the forwards navigation button
        val nextBtn = requireView().findViewById<ImageView>(R.id.activityVocabularyFragmentNextBtn)
        // Stopping the audio first keeps the sound from playing on after moving forward.
        nextBtn.enableNavigationButtonWithAlpha { 
            soundUtils.stopAudio()
            onForwardPressed() 
        }
    }

    override fun onResume() {
        super.onResume()

        //play the sound after a short delay, unless the view is destroyed before
        viewLifecycleOwner.lifecycleScope.launch {
            // Waits 1000 ms, then fires the speaker's click as if it had been tapped.
            delay(1000)
            requireView().findViewById<ImageView>(R.id.vocabularyQuestionSpeakerIV)?.performClick()
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback stops whenever the fragment leaves the foreground; the next onResume schedules
        // a new click to play it again.
        soundUtils.stopAudio()
    }
}
