/*
 * Adapts listening options to grid cards. All holders use a single layout picked when the adapter
 * is built. A click on a card goes to the fragment's listener along with a callback for when
 * playback finishes. Once the first card has been laid out, the adapter reports it through
 * onFirstViewReady. DiffUtil matches items by id and rebinds a card when its isPlaying flag
 * changes.
 */
package com.norvofen.arabits.activities.view.listening

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.model.activity.ActivityType

class ListeningCardItemAdapter(
    type: ActivityType,
    private val onClickListener: (ListeningOption, onPlayingFinished: () -> (Unit)) -> Boolean
) :
    ListAdapter<ListeningOption, ListeningViewHolder>(OptionsDifferenceCallback()) {

    var onFirstViewReady: ((view: View, option: ListeningOption) -> Unit)? = null
    /**
     * The layout is worked out once in the constructor and used for every view holder that
     * onCreateViewHolder inflates.
     */
    private val layoutID =
        if (type == ActivityType.ListenAll && itemCount == 3) R.layout.fragment_listening_item_single_column
        else if (type == ActivityType.Listen) R.layout.fragment_listening_item_small
        else R.layout.fragment_listening_item_small

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListeningViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutID, parent, false)
        return ListeningViewHolder(view)
    }

    override fun onBindViewHolder(holder: ListeningViewHolder, position: Int) {
        val option = getItem(position)
        holder.bind(option, onClickListener)
        // Only position 0 fires the hook. post() delays it until the row has been attached and
        // laid out, so the receiver gets a view with real size and position. Rebinding position 0
        // fires it again, so the receiver has to guard against repeats.
        if (position == 0) {
            holder.itemView.post {
                onFirstViewReady?.invoke(holder.itemView, option)
            }
        }
    }

    /**
     * Two items count as the same card when their ids match. Their contents also have to match on
     * isPlaying, so a card whose playing flag changed is rebound even when its id is the same.
     */
    class OptionsDifferenceCallback : DiffUtil.ItemCallback<ListeningOption>() {
        override fun areItemsTheSame(oldItem: ListeningOption, newItem: ListeningOption): Boolean {
            logIt("Text: ${oldItem.mainText}, New Item Text: ${newItem.mainText} | OldItem.IsPlaying = ${oldItem.isPlaying}, NewItem.IsPlaying = ${newItem.isPlaying}")
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ListeningOption, newItem: ListeningOption): Boolean {
            return oldItem.id == newItem.id && oldItem.isPlaying == newItem.isPlaying
        }

        private fun logIt(s: String) {
            Log.d(this.javaClass.simpleName, s)
        }
    }
}
