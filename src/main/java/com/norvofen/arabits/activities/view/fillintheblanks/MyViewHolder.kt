/*
 * Holds one list row and looks up its word TextView once, so an adapter can set the text without
 * repeated lookups.
 */
package com.norvofen.arabits.activities.view.fillintheblanks

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R

class MyViewHolder(private var rowView: View): RecyclerView.ViewHolder(rowView) {
    val itemRearrangeWordFragmentTv: TextView = rowView.findViewById<TextView>(R.id.itemRearrangeWordFragmentTv)
}
