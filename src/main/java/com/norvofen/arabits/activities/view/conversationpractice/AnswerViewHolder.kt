/*
 * Binds one conversation-practice answer option to its row and lets the user drag it. bind sets
 * the row direction from the text's script, stores the option in the container's tag, and then
 * either shows the option as already selected or sets up its speaker and a touch listener. On
 * touch, the listener stops audio, packs the tagged option into a ClipData and starts a platform
 * drag with the container as local state, so a drop target can read the option from the clip's
 * intent or from the view.
 */
package com.norvofen.arabits.activities.view.conversationpractice

import android.content.ClipData
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.base.utils.isArabic
import com.norvofen.arabits.base.utils.show

class AnswerViewHolder(itemView: View, private val soundUtils: QuestionSoundsUtil) :
    RecyclerView.ViewHolder(itemView) {
    private val container =
        itemView.findViewById<View>(R.id.activityConversationPracticeFragmentAnswerItemContainer)
    private val textView =
        itemView.findViewById<TextView>(R.id.activityConversationPracticeFragmentAnswerItemTV)
    private val speakerView =
        itemView.findViewById<ImageView>(R.id.activityConversationPracticeFragmentAnswerItemSpeakerIV)

    fun bind(option: QuestionOption) {
        // Arabic text lays the row out right-to-left; only the left-to-right branch sets the 20sp
        // text size, so an Arabic row keeps whatever size the view already has.
        container.layoutDirection = if (option.text.orEmpty().isArabic()) {
            View.LAYOUT_DIRECTION_RTL
        } else {
            textView.textSize = 20f
            View.LAYOUT_DIRECTION_LTR
        }
        textView.text = option.text
        // The drag listener reads the option back from this tag, so it must be set before any
        // touch reaches the container.
        container.tag = option
        // A selected option can no longer be dragged: its touch listener is removed and its
        // speaker is passed to show(false).
        if (option.isSelected) {
            speakerView.show(false)
            container.setOnTouchListener(null)
            container.background =
                container.context.getDrawable(R.drawable.activity_dnd_placeholder_bg_highlighted)
        } else {
            // The speaker is set up only when the option has both assets and audio.
            if (option.hasAssets() && option.hasAudio()) {
                soundUtils.setSoundOption(speakerView, option.audioURL)
            }
            setDragListener(
                container,
                soundUtils
            )
            container.background =
                container.context.getDrawable(R.drawable.activity_mcq_item_bg)
        }
    }

    private var currentDragged: View? = null

    private fun setDragListener(dragView: View, soundUtils: QuestionSoundsUtil) {
        // Each touch event that reaches this listener stops audio and starts a drag; returning
        // true consumes the event.
        dragView.setOnTouchListener { v: View, event: MotionEvent ->
            soundUtils.stopAudio()

            // The dragged option travels inside the clip data intent
            val sendIntent = Intent()
            // The option is placed in the bundle under the key "option", which is where a receiver
            // of the clip's intent finds it.
            val optionBundle: Bundle =
                bundleOf("option" to dragView.tag as QuestionOption)
            sendIntent.putExtras(optionBundle)
            val item = ClipData.Item(sendIntent)
            val data =
                ClipData(
                    dragView.tag.toString(),
                    arrayOf("text/plain"),
                    item
                )

            val shadowBuilder = View.DragShadowBuilder(dragView)
            currentDragged = dragView
            // startDragAndDrop exists from API 24; older devices call startDrag with the same
            // data, shadow, local state and zero flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dragView.startDragAndDrop(
                    data,
                    shadowBuilder,
                    dragView,
                    0
                )
            } else {
                dragView.startDrag(data, shadowBuilder, dragView, 0)
            }
            true
        }
    }
}
