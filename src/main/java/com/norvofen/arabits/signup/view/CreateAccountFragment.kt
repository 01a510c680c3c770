/*
 * First sign-up step, which collects the student name. A text watcher filters the typed name
 * through a character regex and shows an error while the name is under four characters. It enables
 * Continue only when the trimmed name has at least four characters. Continue passes the trimmed
 * name and a default grade string to the host listener, and a login link sends the guest to login.
 * Screen recording is stopped on both resume and pause.
 */
package com.norvofen.arabits.signup.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.signup.util.EditTextWatcher
import com.norvofen.arabits.utils.SmartLookAnalytics

class CreateAccountFragment : BaseSignUpFragment(R.layout.fragment_sign_up_create_acc) {

    /**
     * Runs after every edit, including the setText in restrictedCharacters. That second pass finds
     * nothing to strip, so the watcher does not loop.
     */
    private val nameWatcher = EditTextWatcher{
        this.requireView().findViewById<EditText>(R.id.createAccountFragmentEditTextName).apply {
            restrictedCharacters(it,this)
        }
        if(requireView().findViewById<EditText>(R.id.createAccountFragmentEditTextName).text.toString().length < 4) requireView().findViewById<TextView>(R.id.createAccountTextErrorName).show(true)
        else requireView().findViewById<TextView>(R.id.createAccountTextErrorName).show(false)
        showButton(checkAllverified())
    }

    override fun viewCreated() {
        // Continue is only set up by the watcher, so it takes its state from the first edit.
        requireView().findViewById<EditText>(R.id.createAccountFragmentEditTextName).addTextChangedListener(nameWatcher)
        requireView().findViewById<TextView>(R.id.createAccountFragmentLogin).setOnClickListener {
            moveToLogin()
        }
    }

    private fun moveToLogin(){
        onGuestMoveToLogin()
    }

    private fun setupSmartLook() {
        SmartLookAnalytics.stopScreenRecording()
    }

    private fun restrictedCharacters(name: String, view: EditText) {
        // Every match of this regex is removed from the name.
        val regex = Regex("[^[a-zA-Z ]]")
        if (regex.containsMatchIn(name)) {
            val newString = regex.replace(name, "")
            // setText fires the watcher again with the cleaned text and puts the cursor at the
            // start, so the next line moves it to the end. For example, "Ann1" becomes "Ann" with
            // the cursor at 3.
            view.setText(newString)
            view.setSelection(newString.length)
        }
    }

    override fun onResume() {
        super.onResume()
        // Recording is stopped here as well as in onPause.
        setupSmartLook()
    }

    /**
     * The name is currently the only field that is checked.
     */
    private fun checkAllverified(): Boolean = checkName()

    private fun checkName(): Boolean = requireView().findViewById<EditText>(R.id.createAccountFragmentEditTextName).text.trim().length >= 4

    private fun showButton(show: Boolean = true) {
        val backgroundResource = if (show) R.drawable.bg_button_enable_blue else R.drawable.bg_button_disable_blue
        requireView().findViewById<Button>(R.id.createAccountFragmentBtnContinue).background = context?.getDrawable(backgroundResource)
        // When disabled, the click listener is null, so taps do nothing; the background only shows
        // the state.
        requireView().findViewById<Button>(R.id.createAccountFragmentBtnContinue).setOnClickListener(if (show) View.OnClickListener {
            proceed()
        } else null)
    }

    private fun proceed(){
        val studentName = requireView().findViewById<EditText>(R.id.createAccountFragmentEditTextName).text.toString().trim()
        // The grade is a fixed resource string, not user input.
        val studentGrade = getString(R.string.default_grade)
        onCreateAccountEntered(studentName, studentGrade)
    }

    override fun onPause() {
        super.onPause()
        SmartLookAnalytics.stopScreenRecording()
    }
}
