/*
 * Shows one answer segment in a list row, setting the Arabic text and colouring it from the
 * segment's color string.
 */
package com.norvofen.arabits.activities.view.guidedconversation

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.guidedconversation.Segments

class GuidedSTTAnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val arabicTV = itemView.findViewById<TextView>(R.id.guidedConversationSTTAnswerItemArabicTV)

    fun bind(item: Segments) {
        arabicTV.text = item.text
        // Color.parseColor throws IllegalArgumentException if item.color is not a recognised
        // colour string.
        arabicTV.setTextColor(Color.parseColor(item.color))
    }
}
