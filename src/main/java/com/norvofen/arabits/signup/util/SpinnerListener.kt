package com.norvofen.arabits.signup.util

import android.view.View
import android.widget.AdapterView

/**
 * Spinner counterpart of EditTextWatcher: hands the selected position to one callback and ignores
 * an empty selection.
 */
class SpinnerListener(private val onSelected: (position: Int) -> Unit) : AdapterView.OnItemSelectedListener {
    /**
     * Only the adapter position is passed on; the view and row id are dropped.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onSelected(position)

    /**
     * A cleared selection calls nothing, so onSelected keeps its last position.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
