/*
 * Binds one answer option row: it shows the option's Arabic and English text, sets the speaker
 * icon from its playing flag, and wires two tap targets. A tap on the bubble hands the whole
 * option to onOptionSelected, while a tap on the speaker icon passes the position given to bind on
 * to onPlaySelected. Views are looked up once at construction and reused on every bind.
 */
package com.norvofen.arabits.activities.view.guidedconversation

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.guidedconversation.Options
import com.squareup.picasso.Callback

class GuidedConversationAnswerViewHolder(
    itemView: View,
    private val imageErrorCallback: Callback
) : RecyclerView.ViewHolder(itemView) {

    private val bubble = itemView.findViewById<ConstraintLayout>(R.id.guidedConversationLearningAnswerItemContainer)
    private val englishTV = itemView.findViewById<TextView>(R.id.guidedConversationLearningAnswerItemEnglishTV)
    private val arabicTV = itemView.findViewById<TextView>(R.id.guidedConversationLearningAnswerItemArabicTV)
    private val speakerIV = itemView.findViewById<ImageView>(R.id.guidedConversationLearningAnswerItemSpeakerIcon)

    fun bind(
        item: Options,
        pos: Int,
        onPlaySelected: (Int) -> Unit,
        onOptionSelected: (Options) -> Unit,
    ) {
        // Listeners are replaced on every bind, so a recycled row reports its current item rather
        // than the one it showed before.
        bubble.setOnClickListener {
            onOptionSelected(item)
        }
        speakerIV.setOnClickListener {
            onPlaySelected(pos)
        }
        loadText(item)
        renderState(item.isPlaying)
    }

    private fun loadText(item: Options) {
        arabicTV.text = item.text_ar
        englishTV.text = item.text_en
    }

    private fun renderState(playing: Boolean) {
        if (playing) {
            speakerIV.setImageResource(R.drawable.ic_speaker_round_playing)
        } else {
            speakerIV.setImageResource(R.drawable.ic_speaker_round_idle)
        }
    }

}
