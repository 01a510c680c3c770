/*
 * Shared base that lets one adapter hold both blank-slot and text rows.
 */
package com.norvofen.arabits.activities.view.fillintheblanks

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class FillInTheBlankSpacesViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView)
