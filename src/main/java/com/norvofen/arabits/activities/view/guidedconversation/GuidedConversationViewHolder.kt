/*
 * Shared RecyclerView holder base for guided-conversation rows; it holds only the row view.
 */
package com.norvofen.arabits.activities.view.guidedconversation

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class GuidedConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
