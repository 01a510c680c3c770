/*
 * Binds one guided-conversation row: its texts, avatar image, playing state and click handlers.
 * bind sets the layout direction from the item and wires the bubble and speaker clicks to the
 * caller's callbacks. It then fills both texts, loads the avatar when the asset list has an image,
 * and switches the speaker icon and backgrounds for the playing flag. The holder stores no item,
 * so each bind reapplies these from the item it is passed.
 */
package com.norvofen.arabits.activities.view.guidedconversation

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.ActivityAsset
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationItem
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.image.CircularTransform
import com.gauravk.audiovisualizer.visualizer.BlobVisualizer
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * imageErrorCallback is handed to Picasso on every avatar load and receives that load's success or
 * error notice.
 */
class GuidedConversationRightViewHolder(
    itemView: View,
    private val imageErrorCallback: Callback,
) : GuidedConversationViewHolder(itemView) {

    private val container: View = itemView.findViewById(R.id.conversationLearningItemContainer)
    private val englishTV: TextView = itemView.findViewById(R.id.conversationLearningItemEnglishTV)
    private val arabicTV: TextView = itemView.findViewById(R.id.conversationLearningItemArabicTV)
    private val avatarIV: ImageView = itemView.findViewById(R.id.conversationLearningItemAvatarIV)
    private val visualizer: BlobVisualizer = itemView.findViewById(R.id.conversationLearningItemAvatarActiveBG)
    private val plainBoringBG: View = itemView.findViewById(R.id.conversationLearningItemAvatarActiveBGPlain)
    private val speakerIV: ImageView = itemView.findViewById(R.id.conversationLearningItemSpeakerIcon)
    private val bubble: ConstraintLayout = itemView.findViewById(R.id.constraintLayout)

    fun bind(
        item: GuidedConversationItem,
        onPlaySelected: () -> Unit,
        onBubbleSelected: () -> Unit,
    ) {

        setAlignmentsToRight(item.isRightAligned())

        // setOnClickListener replaces the previous listener, so a recycled holder only calls the
        // callbacks of the item it was last bound to.
        bubble.setOnClickListener {
            onBubbleSelected()

            // Toggles the English line: isShown is false when the view or any of its ancestors is
            // not visible, and its inverse is passed to show.
            englishTV.show(!englishTV.isShown)
        }

        speakerIV.setOnClickListener {
            onPlaySelected()
        }

        loadText(item)

        loadAssets(item.assets)

        renderState(item.isPlaying)
    }

    private fun loadText(item: GuidedConversationItem) {
        arabicTV.text = item.arabicText
        englishTV.text = item.englishText
    }

    /**
     * plainBoringBG follows the flag directly, while the speaker icon swaps between the playing
     * and idle drawables.
     */
    private fun renderState(playing: Boolean) {
        plainBoringBG.show(playing)
        if (playing) {
            speakerIV.setImageResource(R.drawable.ic_speaker_round_playing)
            visualizer.show(true)
            visualizer.show()
        } else {
            speakerIV.setImageResource(R.drawable.ic_speaker_round_idle)
            visualizer.show(false)
            visualizer?.hide()
        }
    }

    private fun loadAssets(assetList: List<ActivityAsset>) {
        assetList.run {
            // When there is no image asset, this bind leaves avatarIV untouched.
            if (hasImage()) {
                loadImage(imageURL)
            }
        }
    }

    private fun loadImage(imageURL: String) {
        Picasso.get()
            .load(imageURL)
            .transform(CircularTransform())
            .into(avatarIV, imageErrorCallback)
    }

    private fun setAlignmentsToRight(rightAligned: Boolean) {
        // RTL mirrors the row's start and end sides, and false sets LTR back explicitly, which a
        // recycled holder needs.
        itemView.layoutDirection = if (rightAligned) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }
}
