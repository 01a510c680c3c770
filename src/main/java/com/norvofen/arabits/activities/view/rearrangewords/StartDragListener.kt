/*
 * Lets the adapter ask its owner to start dragging a row.
 */
package com.norvofen.arabits.activities.view.rearrangewords

import androidx.recyclerview.widget.RecyclerView

interface StartDragListener {
    fun requestDrag(viewHolder: RecyclerView.ViewHolder)
}
