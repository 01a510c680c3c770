package com.norvofen.arabits.activities.view.paragraphlearning

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.base.utils.show

class OptionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val container = itemView.findViewById<View>(R.id.activityParagraphLearningFragmentAnswerItemContainer)
    private val textView = itemView.findViewById<TextView>(R.id.activityParagraphLearningFragmentAnswerItemTV)
    private val speakerView = itemView.findViewById<ImageView>(R.id.activityParagraphLearningFragmentAnswerItemSpeakerIV)

    // Whether this row was last drawn as playing, so a rebind does not start its clip again.
    private var shownPlaying = false

    /**
     * The speaker is always hidden in English mode; in Arabic mode it shows only once
     * option.isMainAudioNotPlaying is true, after the paragraph audio has finished.
     */
    fun bind(option: QuestionOption, onSpeakerClicked: (position: Int) -> Unit, isEnglish: Boolean, pos: Int, onPlaying: () -> Unit) {

        if (isEnglish) {
            textView.text = option.description
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,22F)
            textView.typeface = ResourcesCompat.getFont(textView.context, R.font.roboto_regular)
            hideSpeaker(true)
        } else {
            textView.text = option.text
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,30F)
            textView.typeface = ResourcesCompat.getFont(textView.context, R.font.scheherazade_bold)
            hideSpeaker(!option.isMainAudioNotPlaying)
        }

        speakerView.setOnClickListener {
            // Reports the bound position, which can go stale if the list changes without
            // rebinding. A tap plays the clip again, even on the playing row.
            shownPlaying = false
            onSpeakerClicked(pos)
        }

        renderState(option.isPlaying, onPlaying)
    }

    private fun hideSpeaker(hide: Boolean) {
        speakerView.show(!hide)
    }

    private fun renderState(playing: Boolean, onPlaying: () -> Unit) {
        // onPlaying runs when a row starts playing, not on rebinds of a row already playing.
        if (playing) {
            if (!shownPlaying) onPlaying()
            speakerView.setImageResource(R.drawable.ic_speaker_round_playing)
        } else speakerView.setImageResource(R.drawable.ic_paragraph_speaker_item)
        shownPlaying = playing
    }
}
