/*
 * Turns a fixed list of phoneme models into `RecyclerView` rows. Each row is inflated from
 * `item_phonemes`, and all of its display logic is left to `PhonemeViewHolder.bind`. The row count
 * comes straight from the list's size.
 */
package com.norvofen.arabits.activities.view.pronunciation

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.pronounce.PhonemeUIModel

class PronouncePhonemeAdapter(private val phoneme: List<PhonemeUIModel>) :
    RecyclerView.Adapter<PhonemeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhonemeViewHolder {
        // `attachToRoot` is false because `RecyclerView` attaches item views itself; the parent
        // only supplies layout params.
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_phonemes, parent, false
        )
        // The parent's context is passed in so the holder can resolve drawables.
        return PhonemeViewHolder(itemView, parent.context)
    }

    override fun getItemCount(): Int {
        return phoneme.size
    }

    override fun onBindViewHolder(holder: PhonemeViewHolder, position: Int) {
        holder.bind(phoneme[position])
    }
}
