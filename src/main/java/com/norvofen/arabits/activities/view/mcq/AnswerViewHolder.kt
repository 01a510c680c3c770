/*
 * Binds one multiple-choice option into a list row: it sets the row to left-to-right or
 * right-to-left depending on whether the option text is Arabic, shows either text or an image,
 * wires the audio speaker, and applies selected or unselected styling. A tap on the row first
 * triggers the speaker view when the option has audio, then hands the option to the caller's
 * listener. Everything is set again on each bind, because rows are recycled.
 */
package com.norvofen.arabits.activities.view.mcq

import android.graphics.PorterDuff
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.*
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.util.setRoundedOptionImage
import com.norvofen.arabits.base.utils.isArabic
import com.norvofen.arabits.base.utils.show

class AnswerViewHolder(itemView: View, private val soundUtils: QuestionSoundsUtil) :
    RecyclerView.ViewHolder(itemView) {

    private val container: View = itemView.findViewById(R.id.activityMCQFragmentAnswerItemContainer)
    private val imageView: ImageView = itemView.findViewById(R.id.activityMCQFragmentAnswerIV)
    private val textView: TextView = itemView.findViewById(R.id.activityMCQFragmentAnswerItemTV)
    private val speakerView: ImageView = itemView.findViewById(R.id.activityMCQFragmentAnswerItemSpeakerIV)

    fun bind(option: QuestionOption, onClickListener: (QuestionOption) -> Unit) {
        // Non-Arabic text gets a fixed 20sp size and LTR direction. Arabic text only switches the
        // row to RTL and keeps the size from the layout.
        if (!option.text.orEmpty().isArabic()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            container.layoutDirection = View.LAYOUT_DIRECTION_LTR
        } else {
            container.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        // A recycled holder may still show a former image option.
        textView.show(true)
        imageView.show(false)
        // Audio wins over image. An option with both gets only the speaker, so its text stays
        // visible and no image is shown.
        if (option.hasAssets()) {
            if (option.hasAudio()) {
                soundUtils.setSoundOption(speakerView, option.audioURL)
            } else if (option.hasImage()) {
                setImage(option)
            }
        }
        // Text is set even for image options. setImage has already hidden the text view, so it
        // stays out of sight there.
        textView.text = option.text
        setOptionBackground(option.isSelected)

        // The listener is replaced on every bind, so a recycled row reports the option it now
        // shows.
        container.setOnClickListener {
            if (option.hasAudio()) {
                // Clicking the speaker view reuses the speaker's own click handling, so a tap on
                // the row and a tap on the speaker play the same sound.
                speakerView.performClick()
            }
            onClickListener(option)
        }
    }

    /**
     * Image options hide the text. When selected, the picture is tinted with a multiply blend.
     * Clearing the filter when unselected removes a tint left by an earlier bind of this holder.
     */
    private fun setImage(option: QuestionOption) {
        textView.show(false)
        imageView.show(true)
        container.setRoundedOptionImage(imageView, option.imageURL)
        if (option.isSelected) {
            imageView.setColorFilter(
                ContextCompat.getColor(imageView.context, R.color.activityBGBlue),
                PorterDuff.Mode.MULTIPLY
            )
        } else {
            imageView.colorFilter = null
        }
    }

    private fun setOptionBackground(selected: Boolean) {
        // Selected rows get the selected drawable with colorWhite text. Other rows get the plain
        // drawable with colorNaviBlue text.
        val backgroundResource = when (selected) {
            true -> R.drawable.activity_mcq_item_bg_selected
            false -> R.drawable.activity_mcq_item_bg
        }
        val textColor = when (selected) {
            true -> R.color.colorWhite
            else -> R.color.colorNaviBlue
        }

        // Context.getColor exists only from API 23 (M), so older devices go through
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(itemView.context.getColor(textColor))
        } else {
            textView.setTextColor(itemView.context.resources.getColor(textColor))
        }

        container.setBackgroundResource(backgroundResource)
    }
}
