/*
 * View holder for a list row that shows a single description string in its text view.
 */
package com.norvofen.arabits.dashboard.view.activity

import android.view.View
import android.widget.TextView

import com.norvofen.arabits.R

class DescriptionViewHolder(itemView: View) : TopicListViewHolder(itemView) {

    private val itemDescriptionTxtMessage: TextView = itemView.findViewById(R.id.itemDescriptionTxtMessage)

    fun bind(description: String) {
        itemDescriptionTxtMessage.text = description
    }
}
