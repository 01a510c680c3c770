/*
 * Connects ItemTouchHelper to the word-ordering adapter. Moves, the start of a drag and its end
 * are passed to the adapter through ItemTouchHelperContract. Only drags exist: swipe flags are 0
 * and swiping is switched off. Selection and clearing are forwarded only for
 * RearrangeWordsViewAdapter.MyViewHolder rows.
 */
package com.norvofen.arabits.activities.view.rearrangewords

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag to reorder in any direction (the words wrap over several lines). Drags are started by
 * StartDragListener, not by a long press, and swiping is off.
 */
class ItemMoveCallback(private val adapter: ItemTouchHelperContract) : ItemTouchHelper.Callback() {

    /**
     * With long press off, a drag starts only when other code calls startDrag on the
     * ItemTouchHelper.
     */
    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // All four directions are allowed because wrapped rows mean a word can move to a line
        // above or below.
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // The adapter moves the item in its data. Passing the two adapter positions is enough for
        // it to reorder and notify.
        adapter.onRowMoved(viewHolder.adapterPosition, target.adapterPosition)
        // Returning true tells ItemTouchHelper the move happened, so the drag goes on from the new
        // position.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Any non-idle state means a row has just been picked up. Idle, which arrives with a null
        // holder, is left to clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is RearrangeWordsViewAdapter.MyViewHolder) {
            adapter.onRowSelected(viewHolder)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // super first resets the dragged view's elevation and translation. The adapter's
        // onRowClear then restores the row's own look.
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is RearrangeWordsViewAdapter.MyViewHolder) {
            adapter.onRowClear(viewHolder)
        }
    }

    /**
     * Implemented by the adapter. onRowSelected and onRowClear come in pairs around each drag.
     */
    interface ItemTouchHelperContract {
        fun onRowMoved(fromPosition: Int, toPosition: Int)
        fun onRowSelected(myViewHolder: RearrangeWordsViewAdapter.MyViewHolder)
        fun onRowClear(myViewHolder: RearrangeWordsViewAdapter.MyViewHolder)
    }
}
