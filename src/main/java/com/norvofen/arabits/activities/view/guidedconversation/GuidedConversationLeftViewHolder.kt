/*
 * Binds one left-side conversation row: the English translation, the Arabic segments, an avatar
 * image and the playing state of its speaker. Each bind builds a new segment adapter, attaches it
 * to a right-to-left wrapping flexbox list and submits the item's segments. Tapping the bubble
 * toggles the English text and notifies the caller; tapping the speaker only invokes the play
 * callback. Avatar load failures are reported to the callback supplied by the owner.
 */
package com.norvofen.arabits.activities.view.guidedconversation

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.ActivityAsset
import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationItem
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.view.conversation.MyVisualizer
import com.norvofen.arabits.base.utils.image.CircularTransform
import com.norvofen.arabits.base.utils.show
import com.gauravk.audiovisualizer.visualizer.BlobVisualizer
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class GuidedConversationLeftViewHolder(itemView: View, private val imageErrorCallback: Callback) :
        GuidedConversationViewHolder(itemView) {

    private val bubble: View = itemView.findViewById(R.id.frameMask)
    private val arabicSTTRV: RecyclerView = itemView.findViewById(R.id.guidedConversationAnswerSTTRV)
    private val avatarIV: ImageView = itemView.findViewById(R.id.guidedConversationAnswerItemAvatarIV)
    private val englishText: TextView = itemView.findViewById(R.id.guidedConversationAnswerItemEnglishTV)

    private val visualizer: BlobVisualizer = itemView.findViewById(R.id.guidedConversationAnswerItemAvatarActiveBG)
    private val plainBoringBG: View = itemView.findViewById(R.id.guidedConversationAnswerItemAvatarActiveBGPlain)
    private val speakerIV: ImageView = itemView.findViewById(R.id.guidedConversationAnswerItemSpeakerIcon)

    /**
     * Replaced on every bind, so a recycled row never shows segments from its previous item.
     */
    private var answerAdapter: GuidedSTTAnswerAdapter? = null

    fun bind(
            item: GuidedConversationItem,
            onPlaySelected: () -> Unit,
            onBubbleSelected: () -> Unit
    ) {
        // The adapter must exist before initAdapter attaches it and before loadText submits the
        // segments.
        answerAdapter = GuidedSTTAnswerAdapter()
        initAdapter()
        loadText(item)
        loadAssets(item.assets)
        renderState(item.isPlaying)
        bubble.setOnClickListener {
            // Visibility flips based on whether the text is currently shown.
            englishText.show(!englishText.isShown)
            onBubbleSelected.invoke()
        }
        speakerIV.setOnClickListener {
            onPlaySelected.invoke()
        }
    }

    private fun initAdapter() {
        val ctx = arabicSTTRV.context
        arabicSTTRV.apply {
            // Wrapping flexbox with RTL direction makes Arabic segments flow right to left and
            // wrap onto new lines.
            layoutManager = FlexboxLayoutManager(ctx).apply {
                flexWrap = FlexWrap.WRAP
            }
            // Disabled so the outer conversation list handles scrolling.
            this.isNestedScrollingEnabled = false

            adapter = answerAdapter
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
    }

    private fun loadText(item: GuidedConversationItem) {
        englishText.text = item.englishText
        answerAdapter?.submitList(item.segments)
    }

    private fun renderState(playing: Boolean) {
        plainBoringBG.show(playing)
        // Playing shows the plain background, the playing icon and the visualizer, which is
        // attached through MyVisualizer; idle swaps in the idle icon and hides the visualizer.
        if (playing) {
            speakerIV.setImageResource(R.drawable.ic_speaker_round_playing)
            visualizer.show(true)
            visualizer.show()
            MyVisualizer.attach(visualizer)
        } else {
            speakerIV.setImageResource(R.drawable.ic_speaker_round_idle)
            visualizer.show(false)
            visualizer.hide()
        }
    }

    private fun loadAssets(assetList: List<ActivityAsset>?){
        // The image loads only when the list is non-null and contains an image.
        if (assetList?.hasImage() == true) {
            loadImage(assetList?.imageURL)
        }
    }

    private fun loadImage(imageURL: String?) {
        // Picasso crops the image to a circle and reports any load failure to imageErrorCallback.
        Picasso.get().load(imageURL)
                .transform(CircularTransform())
                .into(avatarIV, imageErrorCallback)
    }
}
