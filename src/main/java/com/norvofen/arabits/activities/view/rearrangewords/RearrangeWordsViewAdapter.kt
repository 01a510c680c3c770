/*
 * Shows a mutable list of word options in a RecyclerView and lets the user reorder them by
 * dragging. Pressing on a word's text asks the StartDragListener to start a drag. Moves reported
 * through the ItemMoveCallback contract reorder the backing list in place. getOptionsList
 * therefore hands back the current order.
 */
package com.norvofen.arabits.activities.view.rearrangewords

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import java.util.Collections

class RearrangeWordsViewAdapter(
    private val data: MutableList<QuestionOption>,
    private val mStartDragListener: StartDragListener,
    onDragListener: () -> Unit
) : RecyclerView.Adapter<RearrangeWordsViewAdapter.MyViewHolder>(), ItemMoveCallback.ItemTouchHelperContract {

    private val onDragListener: (() -> Unit)? = onDragListener

    inner class MyViewHolder(internal var rowView: View) : RecyclerView.ViewHolder(rowView) {
        val itemRearrangeWordFragmentTv: TextView = rowView.findViewById(R.id.itemRearrangeWordFragmentTv)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rearrange_words, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.itemRearrangeWordFragmentTv.text = data[position].text

        // Returning false leaves the touch event unconsumed for other handlers.
        holder.itemRearrangeWordFragmentTv.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                mStartDragListener.requestDrag(holder)
            }
            false
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Adjacent swaps shift the moved item step by step: moving 1 to 3 in [a,b,c,d] swaps (1,2)
     * then (2,3), giving [a,c,d,b]. Moving 3 to 1 gives [a,d,b,c].
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(data, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(data, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        // Runs after every move so the owner knows the order changed.
        onDragListener?.invoke()
    }

    override fun onRowSelected(myViewHolder: MyViewHolder) {

        // Selected and cleared rows get the same background, so dragging does not change a row's
        // look.
        myViewHolder.rowView.setBackgroundResource(R.drawable.bg_rearrange_word)
    }

    override fun onRowClear(myViewHolder: MyViewHolder) {
        myViewHolder.rowView.setBackgroundResource(R.drawable.bg_rearrange_word)
    }

    /**
     * Triggers a full rebind and returns the backing list itself rather than a copy.
     */
    fun getOptionsList(): MutableList<QuestionOption>{
        notifyDataSetChanged()
        return data
    }
}
