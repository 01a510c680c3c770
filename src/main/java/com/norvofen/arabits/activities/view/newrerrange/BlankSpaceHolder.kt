/*
 * Wraps the FrameLayout of one blank-space row: bind hands the drop callback to setDragReceiver,
 * removeChildFromThisSpace restores the unused-space background and removes every child, and
 * setOptionToThisSpace passes the option to setOption and clears the background.
 */
package com.norvofen.arabits.activities.view.newrerrange

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption

class BlankSpaceHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {
    val container: FrameLayout = rowView.findViewById(R.id.itemArrangeFragmentHolder);

    fun bind(onDragCallback: () -> Unit) {
        container.setDragReceiver {
            onDragCallback()
        }
    }

    fun removeChildFromThisSpace() {
        container.background =
            container.context.getDrawable(R.drawable.activity_dnd_holder_bg_unused)
        container.removeAllViews()
    }

    fun setOptionToThisSpace(option: QuestionOption) {
        container.setOption(option)
        container.background = null
    }
}
