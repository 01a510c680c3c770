/*
 * Shows a paragraph-learning question. When the base fragment delivers a question, a display
 * helper is built around this fragment and given the options and then the question, and the
 * forward arrow is enabled without animation. The helper calls back through onNext, which marks
 * the question and enables the arrow again with animation, so that a press stops any sound and
 * moves forward. Audio stops on pause, and the helper is released on destroy.
 */
package com.norvofen.arabits.activities.view.paragraphlearning

import android.widget.ImageView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableForwardButton

class ParagraphLearningFragment : BaseActivitiesFragment(R.layout.fragment_paragraph_learning),
    ParagraphLearningDisplayHelper.NextClicked {

    private lateinit var helper: ParagraphLearningDisplayHelper

    override fun onQuestionReceived(question: Question) {
        // A new helper is built for each question delivered, and this fragment is passed in twice,
        // both as the fragment and as the NextClicked callback.
        helper =
            ParagraphLearningDisplayHelper(
                this,
                imageErrorCallback,
                soundUtils,
                this
            )
        // The cast to ArrayList throws ClassCastException if the options list is some other List
        // type.
        helper.setOptions(question.options as ArrayList)
        helper.setQuestion(question)
        val nextArrowIV = requireView().findViewById<ImageView>(R.id.activityParagraphLearningFragmentNextBtn)
        nextArrowIV.enableForwardButton(withAnimation = false)
        // The question's audio starts on its own only when the base fragment allows auto-play.
        if (shouldAutoPlayAudio()) {
            helper.autoPlaySpeakerClick(question)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The helper is lateinit and only assigned in onQuestionReceived, so a fragment restored
        // without ever showing its view has none to destroy.
        if (::helper.isInitialized) helper.destroy()
    }

    override fun onPause() {
        super.onPause()
        helper.stopAudio()
    }

    override fun onNext() {
        markQuestionRandomly()
        val nextArrowIV =
            requireView().findViewById<ImageView>(R.id.activityParagraphLearningFragmentNextBtn)
        // The click action stops any playing sound before going forward, so audio does not carry
        // over into the next question.
        nextArrowIV?.enableForwardButton(withAnimation = true) {
            soundUtils.stopAudio()
            onForwardPressed()
        }
    }

    override fun onResultReady(correct: Boolean, payload: Any?) {
    }
}
