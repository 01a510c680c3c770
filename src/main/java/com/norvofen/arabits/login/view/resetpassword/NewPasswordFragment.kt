/*
 * Drives the new-password screen: two text watchers re-validate on every edit and push the result
 * into showProceed, which styles the confirm button and installs or removes its click handler.
 * Editing the password runs checkPassword and, past six characters, checkPasswordValidation, which
 * sets the password label to info or error text and then re-checks the confirm field; editing the
 * confirm field runs checkConfirmPassword and then verifyAllDetails. Watchers are attached in
 * onResume and removed in onPause, which also empties both fields. An accepted password is passed
 * to onNewPasswordSet from BaseLoginFragment.
 */
package com.norvofen.arabits.login.view.resetpassword

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.hideKeyboard
import com.norvofen.arabits.base.utils.isPasswordMatchingCriteria
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.showEnabledPrimaryButton
import com.norvofen.arabits.login.view.BaseLoginFragment

/**
 * Screen for entering and confirming a new password; the confirm button is enabled only when both
 * fields match, both are at least eight characters, the password meets the password criteria,
 * and the confirm field is longer than six.
 */
class NewPasswordFragment : BaseLoginFragment(R.layout.fragment_new_password) {

    /**
     * Only afterTextChanged acts; the other two callbacks are required by TextWatcher and left
     * empty.
     */
    private val passwordWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            checkPassword()
        }
    }

    private val confirmPasswordWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            checkConfirmPassword()
        }
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<EditText>(R.id.newPWFragmentEditTextPassword)?.apply {
            addTextChangedListener(passwordWatcher)
        }

        // Leaving the password field runs the criteria check whatever the length, so a short
        // password shows the error label on blur and not only while typing.
        requireView().findViewById<EditText>(R.id.newPWFragmentEditTextPassword)?.apply {
            setOnFocusChangeListener { _, hasFocus ->
                run { if (!hasFocus) checkPasswordValidation() }
            }
        }

        requireView().findViewById<EditText>(R.id.newPWFragmentEditTextConfirmPassword)?.apply {
            addTextChangedListener(confirmPasswordWatcher)
        }
        pauseSmartLookScreen()
    }

    override fun onPause() {
        super.onPause()
        pauseSmartLookScreen()
        requireView().findViewById<EditText>(R.id.newPWFragmentEditTextPassword)?.apply {
            removeTextChangedListener(passwordWatcher)
        }
        requireView().findViewById<EditText>(R.id.newPWFragmentEditTextConfirmPassword)?.apply {
            removeTextChangedListener(confirmPasswordWatcher)
        }
        // The fields are emptied after the watchers are removed, so clearing them triggers no
        // validation; the user enters both again after returning.
        requireView().findViewById<EditText>(R.id.newPWFragmentEditTextPassword).text.clear()
        requireView().findViewById<EditText>(R.id.newPWFragmentEditTextConfirmPassword).text.clear()
    }

    override fun viewCreated() {}

    /*Validate the password once it is longer than six characters*/
    private fun checkPassword() {
        // Any earlier mismatch message is hidden first; it reappears only if the checks below
        // reach passwordsMatch and it fails.
        requireView().findViewById<TextView>(R.id.newPWFragmentTxtViewLabelErrorMsgConfirmPassword).apply {
            show(false)
        }
        requireView().findViewById<EditText>(R.id.newPWFragmentEditTextPassword).apply {
            // Seven characters is the first length checked; the password criteria still need
            // eight, so at seven the button stays disabled with the criteria message.
            if (text?.length ?: 0 > 6)
                checkPasswordValidation()
            else {
                showProceed(false)
                requireView().findViewById<TextView>(R.id.newPWFragmentTxtViewLabelPassword).apply {
                    text = getString(R.string.label_password_info)
                    setTextColor(Color.parseColor(LABEL_COLOR))
                }

            }
        }
    }

    /**
     * On success the confirm field is re-checked, because a password that now passes may already
     * match a confirm value typed earlier.
     */
    private fun checkPasswordValidation() {
        requireView().findViewById<EditText>(R.id.newPWFragmentEditTextPassword).apply {
            if (isPasswordMatchingCriteria(text.toString())) {
                checkConfirmPassword()
                requireView().findViewById<TextView>(R.id.newPWFragmentTxtViewLabelPassword).apply {
                    text = getString(R.string.label_password_info)
                    setTextColor(Color.parseColor(LABEL_COLOR))
                }
            } else {
                showProceed(false)
                requireView().findViewById<TextView>(R.id.newPWFragmentTxtViewLabelPassword)
                    .setTextColor(Color.parseColor(INCORRECT))
                //Password pattern check failed. Show warning.
                requireView().findViewById<TextView>(R.id.newPWFragmentTxtViewLabelPassword).apply {
                    text = getString(R.string.error_password_not_valid)
                }
            }
        }
    }

    /**
     * Matching is attempted only once the confirm field is longer than six characters; shorter
     * input just keeps the button disabled.
     */
    private fun checkConfirmPassword() {
        requireView().findViewById<TextView>(R.id.newPWFragmentTxtViewLabelErrorMsgConfirmPassword).apply {
            show(false)
        }
        requireView().findViewById<EditText>(R.id.newPWFragmentEditTextConfirmPassword).apply {
            if (text?.length ?: 0 > 6) verifyAllDetails()
            else showProceed(false)
        }
    }

    /**
     * Returns true with the error hidden only when both strings are equal and at least eight long;
     * a mismatch and an equal but short pair show the same mismatch message. For example,
     * "abcdefg" in both fields is equal but seven long, so it returns false. Two empty fields
     * return true without touching the label.
     */
    private fun passwordsMatch(): Boolean {
        val password: String = requireView().findViewById<EditText>(R.id.newPWFragmentEditTextPassword).text.toString()
        val confirmPassword: String = requireView().findViewById<EditText>(R.id.newPWFragmentEditTextConfirmPassword).text.toString()
        if (password.isEmpty() && confirmPassword.isEmpty()) return true
        return if (password != confirmPassword) {
            requireView().findViewById<TextView>(R.id.newPWFragmentTxtViewLabelErrorMsgConfirmPassword).apply {
                show(true)
                text = getString(R.string.error_password_mismatch)
            }
            false
        } else if (password.length < 8 || confirmPassword.length < 8) {
            requireView().findViewById<TextView>(R.id.newPWFragmentTxtViewLabelErrorMsgConfirmPassword).apply {
                show(true)
                text = getString(R.string.error_password_mismatch)
            }
            false
        } else {
            requireView().findViewById<TextView>(R.id.newPWFragmentTxtViewLabelErrorMsgConfirmPassword).apply {
                show(false)
            }
            true
        }
    }

    /**
     * passwordsMatch runs first and updates the error label as a side effect; the criteria check
     * is evaluated only if it returns true.
     */
    private fun verifyAllDetails() {
        showProceed(passwordsMatch() && isPasswordMatchingCriteria(getPassword()))
    }

    /**
     * When disabled the listener is null, so taps do nothing; when enabled, a tap submits and then
     * hides the keyboard using the fragment's view.
     */
    private fun showProceed(show: Boolean) {
        requireView().findViewById<Button>(R.id.newPWFragmentBtnConfirm).also {
            showEnabledPrimaryButton(it, show)
        }
        requireView().findViewById<Button>(R.id.newPWFragmentBtnConfirm).setOnClickListener(
            if (show) {
                View.OnClickListener {
                    proceed()
                    view?.apply {
                        hideKeyboard(this)
                    }
                }
            } else null
        )
    }

    /**
     * The password is read from the field again at tap time rather than captured when the button
     * was enabled.
     */
    private fun proceed() {
        onNewPasswordSet(getPassword())
        resumeSmartLookScreen()
    }

    private fun getPassword(): String {
        return requireView().findViewById<EditText>(R.id.newPWFragmentEditTextPassword).text.toString()
    }

    /**
     * LABEL_COLOR colours the password label in its info state and INCORRECT in its error state,
     * both applied through Color.parseColor.
     */
    companion object {
        private const val LABEL_COLOR: String = "#99668CC2"
        private const val INCORRECT: String = "#FF7676"
    }
}
