package com.norvofen.arabits.activities.view.listening

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * A grid that fills its rows from right to left, as Arabic is read.
 */
class RtlGridLayoutManager(
    context: Context?,
    spanCount: Int,
    orientation: Int,
    reverseLayout: Boolean
) : GridLayoutManager(context, spanCount, orientation, reverseLayout) {

    /**
     * Right-to-left is forced whatever the device's layout direction, so the first item is always
     * on the right.
     */
    override fun isLayoutRTL(): Boolean = true
}
