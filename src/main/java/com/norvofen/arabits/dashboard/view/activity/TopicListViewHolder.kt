/*
 * Shared RecyclerView.ViewHolder base for the topic list's description, practice and test rows.
 */
package com.norvofen.arabits.dashboard.view.activity

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class TopicListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
