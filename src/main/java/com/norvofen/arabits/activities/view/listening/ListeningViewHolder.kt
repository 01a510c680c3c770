/*
 * Binds one listening option to a list row and keeps the row's look in step with the option's
 * isPlaying and isConsumed flags. Tapping the background asks the caller to start playback and
 * hands it a callback to run when playback ends. Both the tap and that callback change the flags
 * and redraw through updateTile. updateTile reads only the option, so it can be re-run at any
 * time, for example on rebind.
 */
package com.norvofen.arabits.activities.view.listening

import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.fadeInFromBottom
import com.norvofen.arabits.base.utils.show

class ListeningViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

  private val speakerIcon = itemView.findViewById<ImageView>(R.id.activityListeningListItemSpeakerIcon)
  private val container = itemView.findViewById<ImageView>(R.id.activityListeningListItemBG)
  private val mainTV = itemView.findViewById<TextView>(R.id.activityListeningListItemMainTV)
  private val subTV = itemView.findViewById<TextView>(R.id.activityListeningListItemSubTV)

  /**
   * The listener returns true when playback started; its second argument is the end-of-playback
   * callback.
   */
  fun bind(
    option: ListeningOption,
    onClickListener: (ListeningOption, () -> Unit) -> Boolean,
  ) {
    setClickListener(option, onClickListener)

    updateTile(option)
  }

  internal fun updateTile(option: ListeningOption) {
    updateTexts(option)
    updateListeningIcon(option)
    updateBackgrounds(option)
  }

  private fun setClickListener(
    option: ListeningOption,
    onClickListener: (ListeningOption, () -> Unit) -> Boolean,
  ) {
    container.setOnClickListener {
      // Runs later, when the caller reports the end: playing off, consumed on, so the tile turns
      // dark blue.
      val started = onClickListener(option) {
        option.isPlaying = false
        option.isConsumed = true
        updateTile(option)
      }

      // A false result leaves the flags and tile unchanged.
      if (started) {
        option.isPlaying = true
        updateTile(option)
      }
    }
  }

  private fun updateListeningIcon(option: ListeningOption) {
    val show = option.isPlaying
    speakerIcon.show(show)
    // The fade replays on every redraw while playing, rebinds included.
    if (show) speakerIcon.fadeInFromBottom()
  }

  private fun updateTexts(option: ListeningOption) {
    mainTV.text = option.mainText
    // A null subText hides the sub line instead of showing empty text.
    option.subText?.run {
      subTV.show(true)
      subTV.text = this
    } ?: subTV.show(false)

    val textColor = getTextColorID(option).let {
      // Context.getColor exists from API 23; older versions fall back to Resources.getColor.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        speakerIcon.context.getColor(it)
      } else {
        @Suppress("DEPRECATION")
        speakerIcon.context.resources.getColor(it)
      }
    }

    mainTV.setTextColor(textColor)
    subTV.setTextColor(textColor)

  }

  private fun updateBackgrounds(option: ListeningOption) {
    val background = getBackground(option)
    container.setImageResource(background)
  }

  private fun getTextColorID(item: ListeningOption): Int {
    // Blue text on the yellow playing background, white otherwise.
    return if (item.isPlaying) R.color.activityBGBlue else R.color.colorWhite
  }

  /**
   * Playing wins over consumed: a replayed option with both flags true shows yellow.
   */
  private fun getBackground(item: ListeningOption): Int {
    return if (item.isPlaying) R.drawable.activity_listening_item_background_yellow
    else
    if (item.isConsumed) R.drawable.activity_listening_item_background_dark_blue
    else R.drawable.activity_listening_item_background_purple
  }
}
