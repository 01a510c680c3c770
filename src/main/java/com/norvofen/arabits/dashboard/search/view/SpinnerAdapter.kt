/*
 * Backs a spinner with plain string items, using the platform's stock layouts for the closed view
 * and the drop-down.
 */
package com.norvofen.arabits.dashboard.search.view

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Plain text spinner over the given items.
 */
class SpinnerAdapter(context: Context, items: Array<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
