/*
 * Turns TextWatcher into one callback that gets the edited text as a String after each change; the
 * before and during hooks do nothing.
 */
package com.norvofen.arabits.signup.util

import android.text.Editable
import android.text.TextWatcher

class EditTextWatcher(private val onAfterTextChanged: (input: String) -> Unit) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        onAfterTextChanged(s.toString())
    }
}
