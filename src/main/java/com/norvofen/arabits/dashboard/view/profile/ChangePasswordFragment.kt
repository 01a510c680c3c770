/*
 * Lets the user change their password using three fields: the current password, the new one and
 * its confirmation. Text watchers and focus-loss listeners on the fields call checkPassword or
 * checkConfirmPassword. These lead to verifyAllDetails and passwordsMatch, and showProceed enables
 * the confirm button and its click listener only when every check passes. A click sends a
 * ChangePassword to ProfileViewModel, whose loading state, errors and response are observed from
 * viewCreated. Watchers are attached in onResume and removed in onPause, which also clears all
 * fields and both hint labels.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import com.norvofen.arabits.R
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.utils.hideKeyboard
import com.norvofen.arabits.base.utils.isPasswordMatchingCriteria
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.showEnabledPrimaryButton
import com.norvofen.arabits.dashboard.view.profile.Base.BaseProfileFragment
import com.norvofen.arabits.dashboard.view.profile.changepassword.ProfileViewModel
import com.norvofen.arabits.dashboard.view.profile.model.ChangePassword
import com.norvofen.arabits.dashboard.view.profile.model.ChangePasswordResponse
import com.norvofen.arabits.utils.SmartLookAnalytics
import kotlinx.android.synthetic.main.fragment_change_password.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ChangePasswordFragment : BaseProfileFragment(R.layout.fragment_change_password) {
    private val vm: ProfileViewModel by viewModel()

    private val errorObserver: Observer<ErrorResult<*>> = Observer { errorMsg ->
        requireView().chPwFragmentContainer.displayToUser(errorMsg.errorMessage)
    }

    /**
     * The loader is visible only while the state equals Loading; any other state hides it.
     */
    private val stateObserver: Observer<BaseViewModel.BaseState> = Observer { it ->
        showLoading(it == BaseViewModel.BaseState.Loading)
    }

    /**
     * A response with ok false does nothing here. On success the message is shown and the screen
     * is left through the activity's back handling.
     */
    private val changePassword = Observer<ChangePasswordResponse> {
        if(it.ok){
            requireView().chPwFragmentContainer.displayToUser(getString(R.string.message_pw_ch_success))
            activity?.onBackPressed()
        }
    }

    override fun viewCreated() {
        // The fragment itself is the lifecycle owner, so these observers stop receiving values
        // once it is destroyed.
        vm.error.observe(this, errorObserver)
        vm.state.observe(this, stateObserver)
        vm.getChPassword().observe(this, changePassword)
        requireView().chPwFragmentBack.setOnClickListener {
            activity?.onBackPressed()
        }

        setupSmartLook()
    }

    private fun setupSmartLook() {
        // Recording is stopped when the view is created, and nothing in this class restarts it.
        SmartLookAnalytics.stopScreenRecording()
    }

    private fun showLoading(load: Boolean) = requireView().chPwFragmentLoader.show(load)

    override fun onResume() {
        super.onResume()
        // Watchers are added here and removed in onPause, so each resume leaves one watcher per
        // field instead of stacking duplicates.
        requireView().chPwFragmentEditTextChangePassword?.addTextChangedListener(changePasswordWatcher)
        // Assigning onFocusChangeListener replaces any earlier one, so it needs no removal.
        // Leaving the field revalidates it even if the text did not change.
        requireView().chPwFragmentEditTextChangePassword?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    checkPassword(
                        requireView().chPwFragmentEditTextChangePassword,
                        requireView().chPwFragmentTxtViewLabelChangePassword
                    )
                }
            }
        requireView().chPwFragmentEditTextPassword?.addTextChangedListener(passwordWatcher)
        requireView().chPwFragmentEditTextPassword?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    checkPassword(
                        requireView().chPwFragmentEditTextPassword,
                        requireView().chPwFragmentTxtViewLabelPassword
                    )
                }
            }
        requireView().chPwFragmentEditTextConfirmPassword?.addTextChangedListener(
            confirmPasswordWatcher
        )
        // Restores the neutral hint text that onPause blanked.
        setLabel(requireView().chPwFragmentTxtViewLabelPassword)
        setLabel(requireView().chPwFragmentTxtViewLabelChangePassword)
    }

    private fun setLabel(v: TextView) {
        v.text = getString(R.string.label_password_info)
        val textColor: Int = Color.parseColor("#99668CC2")
        v.setTextColor(textColor)
    }

    /**
     * Runs after every edit of the current-password field. The label under the field serves as
     * both the hint and the error slot.
     */
    private val changePasswordWatcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            checkPassword(
                requireView().chPwFragmentEditTextChangePassword,
                requireView().chPwFragmentTxtViewLabelChangePassword
            )
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    }

    private val passwordWatcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            checkPassword(
                requireView().chPwFragmentEditTextPassword,
                requireView().chPwFragmentTxtViewLabelPassword
            )
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    }

    /**
     * Edits to the confirmation skip the criteria check on its own text and go straight to the
     * comparison logic.
     */
    private val confirmPasswordWatcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            checkConfirmPassword()
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    }

    override fun onPause() {
        super.onPause()
        requireView().chPwFragmentEditTextChangePassword?.removeTextChangedListener(changePasswordWatcher)
        requireView().chPwFragmentEditTextPassword?.removeTextChangedListener(passwordWatcher)
        requireView().chPwFragmentEditTextConfirmPassword?.removeTextChangedListener(
            confirmPasswordWatcher
        )
        // These clears trigger no watcher because the watchers were removed just above.
        requireView().chPwFragmentEditTextPassword.text.clear()
        requireView().chPwFragmentEditTextConfirmPassword.text.clear()
        requireView().chPwFragmentEditTextChangePassword.text.clear()
        requireView().chPwFragmentTxtViewLabelPassword.text = ""
        requireView().chPwFragmentTxtViewLabelChangePassword.text = ""
    }


    /**
     * Needs at least 8 characters (length > 7) before the criteria run. For example, a 7-character
     * entry disables the button and shows the neutral hint, not an error. Null text counts as
     * length 0.
     */
    private fun checkPassword(passwordView: EditText, errorMsgView: TextView) {
        // Any earlier confirmation error is hidden first; passwordsMatch shows it again if it
        // still applies.
        requireView().chPwFragmentTxtViewLabelErrorMsgConfirmPassword.show(false)
        if (passwordView.text?.length ?: 0 > 7) {
           checkPasswordValidation(passwordView, errorMsgView)
        } else {
            showProceed(false)
            errorMsgView.text = getString(R.string.label_password_info)
            errorMsgView.setTextColor(Color.parseColor("#99668CC2"))
        }
    }

    private fun checkPasswordValidation(
        passwordView: EditText,
        errorMsgView: TextView
    ) {
        // A failing entry switches its label to the invalid-password error in the error colour and
        // disables the button. A passing entry restores the hint and rechecks the confirmation,
        // because this edit may have completed the form.
        if (!passwordView.text.toString().isPasswordMatchingCriteria()) {
            showProceed(false)
            errorMsgView.setTextColor(Color.parseColor("#FF7676"))
            errorMsgView.text = getString(R.string.error_password_not_valid)
        } else {
            checkConfirmPassword()
            errorMsgView.text = getString(R.string.label_password_info)
            errorMsgView.setTextColor(Color.parseColor("#99668CC2"))
        }
    }

    private fun checkConfirmPassword() {
        requireView().chPwFragmentTxtViewLabelErrorMsgConfirmPassword.show(false)
        // All fields are compared only once the confirmation has 8 or more characters; a shorter
        // confirmation keeps the button disabled.
        if (requireView().chPwFragmentEditTextConfirmPassword.text?.length ?: 0 > 7) {
            verifyAllDetails()
        } else {
            showProceed(false)
        }
    }

    // True only when all fields are filled, the new password is confirmed and both old and new meet the criteria
    private fun passwordsMatch(): Boolean {
        val oldPw = requireView().chPwFragmentEditTextChangePassword.text.toString()
        val newPw = requireView().chPwFragmentEditTextPassword.text.toString()
        val confirmPw: String = requireView().chPwFragmentEditTextConfirmPassword.text.toString()
        // If any field is empty, the method skips to return false and leaves the labels unchanged.
        if (oldPw.isNotEmpty() && newPw.isNotEmpty() && confirmPw.isNotEmpty()) {
            // Equality is checked first. For example, new "abcdefgh1" against confirm "abcdefgh2"
            // shows the mismatch label and returns false.
            return if (newPw != confirmPw) {
                requireView().chPwFragmentTxtViewLabelErrorMsgConfirmPassword.show(true)
                requireView().chPwFragmentTxtViewLabelErrorMsgConfirmPassword.text =
                    getString(R.string.error_password_mismatch)
                false
            } else if (newPw.length < 8 || confirmPw.length < 8) {
                requireView().chPwFragmentTxtViewLabelErrorMsgConfirmPassword.show(true)
                requireView().chPwFragmentTxtViewLabelErrorMsgConfirmPassword.text =
                    getString(R.string.error_password_mismatch)
                false
            } else if (!oldPw.isPasswordMatchingCriteria() || !newPw.isPasswordMatchingCriteria()) {
               false
            } else {
                requireView().chPwFragmentTxtViewLabelErrorMsgConfirmPassword.show(false)
                true
            }
        }
        return false
    }

    private fun verifyAllDetails() {
        showProceed(passwordsMatch())
    }

    private fun showProceed(show: Boolean) {
        // The enabled look and the click listener change together, so a button that looks disabled
        // also has a null listener and ignores taps.
        requireView().chPwFragmentBtnConfirm.showEnabledPrimaryButton(show)
        requireView().chPwFragmentBtnConfirm.setOnClickListener(
            if (!show) null
            else View.OnClickListener {
                proceed()
                view?.hideKeyboard()
            }
        )
    }

    private fun proceed() {
        // The raw field texts, confirmation included, are sent without being checked again; the
        // button gating in showProceed is the only guard.
        val oldPw = requireView().chPwFragmentEditTextChangePassword.text.toString()
        val newPw = requireView().chPwFragmentEditTextPassword.text.toString()
        val confirmPw = requireView().chPwFragmentEditTextConfirmPassword.text.toString()
        vm.changePassword(
            ChangePassword(
               oldPw,
               newPw,
               confirmPw
            )
        )
    }

}
