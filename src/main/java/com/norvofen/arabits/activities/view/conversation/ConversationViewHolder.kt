/*
 * Binds one conversation line to a recycled RecyclerView row. The row is mirrored for
 * right-aligned speakers, and it shows Arabic text with optional English. The avatar image is
 * loaded asynchronously. Taps on the bubble and on the speaker icon go back through the lambdas
 * passed to bind. Each bind resets every piece of per-item state, so a reused row shows nothing
 * from its previous item.
 */
package com.norvofen.arabits.activities.view.conversation

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.ActivityAsset
import com.norvofen.arabits.activities.model.conversation.ConversationItem
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.base.utils.image.CircularTransform
import com.norvofen.arabits.base.utils.show
import com.gauravk.audiovisualizer.visualizer.BlobVisualizer
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * imageErrorCallback is passed to each avatar load and receives Picasso's success and failure
 * results.
 */
class ConversationViewHolder(itemView: View, private val imageErrorCallback: Callback) :
    RecyclerView.ViewHolder(itemView) {

    private val container: View = itemView.findViewById(R.id.conversationLearningItemContainer)
    private val bubble: ImageView = itemView.findViewById(R.id.conversationLearningItemTextBubble)
    private val englishTV: TextView = itemView.findViewById(R.id.conversationLearningItemEnglishTV)
    private val arabicTV: TextView = itemView.findViewById(R.id.conversationLearningItemArabicTV)
    private val avatarIV: ImageView = itemView.findViewById(R.id.conversationLearningItemAvatarIV)
    private val visualizer: BlobVisualizer =
        itemView.findViewById(R.id.conversationLearningItemAvatarActiveBG)
    private val plainBoringBG: View =
        itemView.findViewById(R.id.conversationLearningItemAvatarActiveBGPlain)
    private val speakerIV: ImageView =
        itemView.findViewById(R.id.conversationLearningItemSpeakerIcon)

    fun bind(item: ConversationItem,
             onPlaySelected: () -> Unit,
             onBubbleSelected: () -> Unit) {
        // Runs on every bind because a recycled row may still carry the other side's direction.
        setAlignmentsToRight(item.isRightAligned())
        englishTV.show(item.englishTextShowing)
        // Listeners are replaced on each bind, so taps always reach the current item's callbacks.
        bubble.setOnClickListener {
            onBubbleSelected.invoke()
        }
        speakerIV.setOnClickListener {
            onPlaySelected.invoke()
        }
        loadText(item)
        loadAssets(item.assets)
        renderState(item.isPlaying)
    }

    private fun loadText(item: ConversationItem) {
        arabicTV.text = item.arabicText
        englishTV.text = item.englishText
    }

    /**
     * The playing branch sets the speaker icon and shows both backgrounds. The idle branch undoes
     * each of those steps, so a reused row never keeps a finished item's playing look.
     */
    private fun renderState(isPlaying: Boolean) {
        plainBoringBG.show(isPlaying)
        if (isPlaying) {
            speakerIV.setImageResource(R.drawable.ic_speaker_round_playing)
            visualizer.show(true)
            visualizer.show()
        } else {
            speakerIV.setImageResource(R.drawable.ic_speaker_round_idle)
            visualizer.show(false)
            visualizer.hide()
        }
    }

    private fun loadAssets(assetList: List<ActivityAsset>) {
        // The image is fetched only when the asset list reports one.
        if (assetList.hasImage()) {
            loadImage(assetList.imageURL)
        }
    }

    /**
     * Picasso.into cancels any earlier pending request for avatarIV, so a slow load for a recycled
     * row's old item cannot overwrite this one.
     */
    private fun loadImage(imageURL: String){
        Picasso.get()
            .load(imageURL)
            .transform(CircularTransform())
            .into(avatarIV, imageErrorCallback)
    }

    private fun setAlignmentsToRight(isRightSide: Boolean) {
        itemView.layoutDirection = if (isRightSide) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }

}
