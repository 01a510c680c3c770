/*
 * Binds one answer option of a paragraph question into a list row. The holder sets the text
 * direction and size from whether the option text is Arabic, shows either text or an image, wires
 * the speaker to the option's audio, and colours the row by its selection state. A tap on the row
 * first plays the option's audio, if it has any, through the speaker view. It then hands the
 * option to the adapter's listener, which updates the selection and binds the rows again.
 */
package com.norvofen.arabits.activities.view.paragraphquestion

import android.graphics.PorterDuff
import android.os.Build
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.util.setRoundedOptionImage
import com.norvofen.arabits.base.utils.isArabic
import com.norvofen.arabits.base.utils.show

class AnswerViewHolder(
    itemView: View, private val soundUtils: QuestionSoundsUtil
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Views are looked up once for each holder and reused on every later bind.
     */
    private val container: View =
        itemView.findViewById(R.id.activityMCQFragmentAnswerItemContainer)
    private val imageView: ImageView = itemView.findViewById(R.id.activityMCQFragmentAnswerIV)
    private val textView: TextView = itemView.findViewById(R.id.activityMCQFragmentAnswerItemTV)

    private val speakerView: ImageView =
        itemView.findViewById(R.id.activityMCQFragmentAnswerItemSpeakerIV)


    fun bind(option: QuestionOption, onClickListener: (item: QuestionOption) -> Unit) {

        // A null option text is checked as empty. Non-Arabic text gets 20sp and a left-to-right
        // row; Arabic text keeps the layout's size and flips the row to right-to-left.
        if (!option.text.orEmpty().isArabic()) {
            textView.setTextSize(COMPLEX_UNIT_SP, 20f)
            container.let {
                it.layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
        } else {
            container.let {
                it.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }

        // A recycled holder may still show a former image option.
        textView.show(true)
        imageView.show(false)
        if (option.hasAssets()) {
            // A when runs only its first matching branch, so an option with both audio and an
            // image gets only its speaker set, and its text stays visible instead of an image.
            when {
                option.hasAudio() -> soundUtils.setSoundOption(
                    speakerView,
                    option.audioURL
                )
                option.hasImage() -> {
                    setImage(option)
                }
            }
        }

        textView.apply {
            text = option.text
        }
        // The background and text colour come from the option's isSelected flag, which the adapter
        // sets before binding again.
        setOptionBackground(option.isSelected)

        container.setOnClickListener {
            // Clicking the speaker view runs its own click handler, so the option's sound plays as
            // part of choosing it.
            if (option.hasAudio()) {
                speakerView.performClick()
            }
            onClickListener(option)
        }
    }

    private fun setImage(option: QuestionOption) {
        textView.show(false)
        imageView.show(true)
        // The image is loaded into imageView through the rounded-image helper on the container.
        container.setRoundedOptionImage(imageView, option.imageURL)
        // A selected image option is tinted with a MULTIPLY filter because its text is hidden. An
        // unselected one clears the filter, so a recycled view does not stay tinted.
        if (option.isSelected) {
            imageView.setColorFilter(
                ContextCompat.getColor(
                    imageView.context,
                    R.color.activityBGBlue
                ), PorterDuff.Mode.MULTIPLY
            )
        } else {
            imageView.colorFilter = null
        }

    }

    private fun setOptionBackground(isSelected: Boolean) {
        val bgRes =
            if (isSelected) R.drawable.activity_mcq_item_bg_selected else R.drawable.activity_mcq_item_bg

        var textColorId = if (isSelected) {
            //White
            R.color.colorWhite
        } else {
            //Blue
            R.color.colorNaviBlue
        }

        // Context.getColor exists only from API 23, so older devices read the colour through
        // Resources.
        val textColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            itemView.context.getColor(textColorId)
        } else {
            itemView.context.resources.getColor(textColorId)
        }

        textView.setTextColor(textColor)
        container.setBackgroundResource(bgRes)
    }

}
