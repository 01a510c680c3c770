/*
 * Shows one row of a phoneme comparison: the predicted phoneme, the actual phoneme and an icon
 * linking them that reflects their match type. The views are looked up once when the holder is
 * built, and `bind` sets every piece of visible state from the model on each call, because the
 * adapter reuses holders for different rows. The string "_" marks a missing phoneme on either side
 * and swaps text display for the alternative views.
 */
package com.norvofen.arabits.activities.view.pronunciation

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.pronounce.PhonemeMatch
import com.norvofen.arabits.activities.model.pronounce.PhonemeUIModel
import com.norvofen.arabits.base.utils.invisible
import com.norvofen.arabits.base.utils.show

/**
 * The context is kept only to load the match-type drawables in `bind`.
 */
class PhonemeViewHolder(itemView: View, private val context: Context) :
    RecyclerView.ViewHolder(itemView) {

    private val phonemeItemPredictedText: TextView =
        itemView.findViewById(R.id.phonemeItemPredictedText)
    private val phonemeItemActualText: TextView =
        itemView.findViewById(R.id.phonemeItemActualText)
    private val phonemeLinkImageView: ImageView = itemView.findViewById(R.id.phonemeLinkImageView)
    private val phonemeItemPredictedImageView: ImageView =
        itemView.findViewById(R.id.phonemeItemPredictedImageView)
    private val phonemeItemActualTextHolder : ConstraintLayout =
        itemView.findViewById(R.id.phonemeItemActualTextHolder)

    fun bind(phoneme: PhonemeUIModel) {
        // The text is cleared first because the "_" branch never sets it, so a reused holder could
        // otherwise keep the previous row's phoneme.
        phonemeItemPredictedText.text = ""

        // When the predicted value is "_", the predicted slot stops showing text and shows its
        // image view instead.
        if (phoneme.predictedPhoneme != "_") {
            phonemeItemPredictedImageView.show(false)
            phonemeItemPredictedText.show(true)
            phonemeItemPredictedText.text = phoneme.predictedPhoneme
        } else {
            phonemeItemPredictedImageView.show(true)
            phonemeItemPredictedText.invisible(false)
        }

        // The same "_" rule applies to the actual phoneme, but here the whole text holder is
        // toggled rather than swapped for an image.
        if (phoneme.actualPhoneme != "_") {
            phonemeItemActualTextHolder.show(true)
            phonemeItemActualText.text = phoneme.actualPhoneme
        } else {
            phonemeItemActualTextHolder.invisible(true)
        }

        // Each of the four known match types maps to one link drawable; any other value leaves the
        // current drawable in place.
        when (phoneme.matchType) {
            PhonemeMatch.Matched -> {
                phonemeLinkImageView.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_matched)
                )
            }

            PhonemeMatch.MissMatch -> {
                phonemeLinkImageView.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_mismatch)
                )
            }

            PhonemeMatch.Missed -> {
                phonemeLinkImageView.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_missed)
                )
            }

            PhonemeMatch.Extra -> {
                phonemeLinkImageView.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_extra)
                )
            }

            else -> Unit
        }
    }
}
