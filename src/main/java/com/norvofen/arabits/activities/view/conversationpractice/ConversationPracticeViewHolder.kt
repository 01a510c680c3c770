/*
 * Shared base holder type extended by the conversation adapter's left- and right-aligned rows.
 */
package com.norvofen.arabits.activities.view.conversationpractice

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ConversationPracticeViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView)
