/*
 * Collects the email address for a password reset. A validity watcher on the email field drives
 * the error text and the confirm button. A click on the confirm button hands the entered address
 * to onEmailEntered from BaseLoginFragment. Session recording is paused on resume and pause, and
 * the field is cleared on pause.
 */
package com.norvofen.arabits.login.view.resetpassword

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.setValidEmailAddressWatcher
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.showEnabledPrimaryButton
import com.norvofen.arabits.login.view.BaseLoginFragment

class PasswordResetFragment : BaseLoginFragment(R.layout.fragment_forgot_pw_email) {

    override fun viewCreated() {
        // The lambda runs with the current validity result each time the watcher reports one, and
        // it updates the error text and the confirm button together.
        requireView().findViewById<EditText>(R.id.forgotPWFragmentEmailET).setValidEmailAddressWatcher { isValid ->
            showEmailError(!isValid)
            showContinueBtn(isValid)
            requireView().findViewById<TextView>(R.id.forgotPWFragmentEmailErrorMessage).show(false)
        }

    }

    override fun onResume() {
        pauseSmartLookScreen()
        super.onResume()
    }


    /**
     * @param show - flag to visible error message.
     */
    fun showInvalidEmailError(show: Boolean = true) {
        requireView().findViewById<TextView>(R.id.forgotPWFragmentEmailErrorMessage).show(show)
    }

    /**
     * @param show flag to enable or disable verify button.
     */
    private fun showContinueBtn(show: Boolean) {
        requireView().findViewById<Button>(R.id.forgotPWFragmentBtnConfirm).showEnabledPrimaryButton(show)
        // A new listener replaces the old one on every validity change and keeps the value of show
        // from that moment. A click therefore does nothing unless the most recent check found the
        // address valid.
        requireView().findViewById<Button>(R.id.forgotPWFragmentBtnConfirm).setOnClickListener {
            if (show) {
                getEnteredEmail().also {
                    logIt("Continue to verify email address: $it")
                    // If onEmailEntered reports a failure through this callback, the error text
                    // view is shown again.
                    onEmailEntered(it) {
                        showInvalidEmailError(show = true)
                    }
                }
            }
        }
    }

    /**
     * @param show error flag to set visible/invisible of error text view.
     */
    private fun showEmailError(show: Boolean) {
        requireView().findViewById<TextView>(R.id.forgotPWFragmentEmailErrorMessage).show(show)
    }

    private fun showEmailError(error: String) {
        requireView().findViewById<TextView>(R.id.forgotPWFragmentEmailErrorMessage).apply {
            text = error
        }
    }

    /**
     * @return the entered email from edit text.
     */
    fun getEnteredEmail(): String {
        return requireView().findViewById<EditText>(R.id.forgotPWFragmentEmailET).text.toString()
    }

    override fun onPause() {
        super.onPause()
        pauseSmartLookScreen()
        // Clearing on pause means the typed address is not kept when the screen comes back.
        requireView().findViewById<EditText>(R.id.forgotPWFragmentEmailET).text.clear()
    }

}
