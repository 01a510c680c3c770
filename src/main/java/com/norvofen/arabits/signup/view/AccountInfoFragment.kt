/*
 * Drives the account step of sign-up. It checks an email, a password with its confirmation, and
 * two consent checkboxes, and enables the continue button only when all of them pass. Watchers and
 * focus listeners attached in onResume send each edit to the check methods, which end in
 * verifyAllDetails and so in showProceed(allChecksPass()). Email availability is requested from
 * the view model, and the answer is kept in isEmailAvailable, which every email edit first resets
 * to false. Continue passes the trimmed email and password to onAccountDetailsEntered, while
 * viewCreated builds the terms and policy labels as clickable spans.
 */
package com.norvofen.arabits.signup.view

import android.graphics.Color
import android.os.Build
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CompoundButton

import androidx.core.content.ContextCompat

import com.norvofen.arabits.R
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.utils.hideKeyboard
import com.norvofen.arabits.base.utils.isPasswordMatchingCriteria
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.showEnabledPrimaryButton
import com.norvofen.arabits.base.utils.validateEmail
import com.norvofen.arabits.dashboard.utils.CustomWebviewHelper
import com.norvofen.arabits.signup.AuthViewModel
import com.norvofen.arabits.utils.SmartLookAnalytics

import kotlinx.android.synthetic.main.fragment_signup_acc_info.*

import org.koin.android.ext.android.inject

class AccountInfoFragment : BaseSignUpFragment(R.layout.fragment_signup_acc_info) {
    /**
     * Koin's inject() is lazy, so the view model is resolved on its first use, the first
     * availability request in setEmailView.
     */
    private val accountInfoViewModel: AuthViewModel by inject()

    /**
     * Holds the last availability answer for the text now in the email field, where false means
     * taken or not yet known. It is written only on the UI thread, by the emailWatcher reset and
     * the availability callback.
     */
    var isEmailAvailable: Boolean = false
    /**
     * Starts with continue disabled and builds both clickable consent labels. onResume later
     * recomputes the button from the real field state.
     */
    override fun viewCreated() {
        showProceed(false)
        spannerText()
        spannerPolicyText()
    }

    /**
     * Runs on every resume, so stopScreenRecording is called each time this screen comes to the
     * front.
     */
    private fun setupSmartLook() {
        SmartLookAnalytics.stopScreenRecording()
    }

    override fun onResume() {
        super.onResume()
        setupSmartLook()
        accountInfoFragmentEditTextEmail?.addTextChangedListener(emailWatcher)
        // Leaving the email field runs the format and availability check again, on top of the
        // check on each edit.
        accountInfoFragmentEditTextEmail?.setOnFocusChangeListener { _, hasFocus ->
            if(!hasFocus) setEmailView()
        }
        accountInfoFragmentEditTextPassword?.addTextChangedListener(passwordWatcher)
        // Leaving the password field reruns the length and criteria check.
        accountInfoFragmentEditTextPassword?.setOnFocusChangeListener { _, hasFocus ->
            if(!hasFocus) checkPasswordEntry()
        }
        accountInfoFragmentEditTextConfirmPassword?.addTextChangedListener(confirmPasswordWatcher)
        // Leaving the confirmation field recomputes the button from all checks, which can show the
        // mismatch label through passwordsMatch.
        accountInfoFragmentEditTextConfirmPassword?.setOnFocusChangeListener { _, hasFocus ->
            if(!hasFocus) verifyAllDetails()
        }

        accountInfoFragmentCheckBox?.setOnCheckedChangeListener(checkboxListener)
        // Focusing either checkbox hides the soft keyboard through scrollableContainer.
        accountInfoFragmentCheckBox?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) scrollableContainer.hideKeyboard()
        }
        accountInfoFragmentPrivacyPolicyCB?.setOnCheckedChangeListener(checkboxPrivacyPolicyListener)
        accountInfoFragmentPrivacyPolicyCB?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) scrollableContainer.hideKeyboard()
        }
        accountInfoFragmentLogin?.setOnClickListener { moveToLogin() }
        // Recomputes the button from the current fields and checkboxes instead of keeping the
        // disabled state set in viewCreated.
        showProceed(allChecksPass())
    }

    /**
     * Used by both the login link and a tap on the email-taken message.
     */
    private fun moveToLogin() {
        onGuestMoveToLogin()
    }

    override fun onPause() {
        // Clears the focus and checkbox listeners set in onResume, so changes made while paused do
        // not call the checks.
        super.onPause()
        accountInfoFragmentEditTextEmail?.removeTextChangedListener(emailWatcher)
        accountInfoFragmentEditTextEmail?.setOnFocusChangeListener(null)
        accountInfoFragmentEditTextConfirmPassword?.removeTextChangedListener(confirmPasswordWatcher)
        accountInfoFragmentEditTextConfirmPassword?.setOnFocusChangeListener(null)
        accountInfoFragmentCheckBox?.setOnCheckedChangeListener(null)
        accountInfoFragmentCheckBox?.setOnFocusChangeListener(null)
        accountInfoFragmentPrivacyPolicyCB?.setOnCheckedChangeListener(null)
        accountInfoFragmentPrivacyPolicyCB?.setOnFocusChangeListener(null)
    }

    /**
     * On every edit the email error is hidden first, then the format and availability checks run
     * again, and then the button state is refreshed. The new address counts as not available
     * until a reply for it arrives.
     */
    private val emailWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            signUpTxtViewErrorMsgForEmail.show(false)
            isEmailAvailable = false
            setEmailView()
            verifyAllDetails()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    }
    /**
     * A valid address starts a request, and an invalid one shows the format error and replaces any
     * login click on the message with a no-op. isEmailAvailable is not touched on the invalid
     * path, but allChecksPass fails there anyway on the format check.
     */
    private fun setEmailView() {
        if (emailIsValid()) {
            signUpTxtViewErrorMsgForEmail.show(false)
            // The reply may arrive off the main thread, so all view work is posted with
            // runOnUiThread. If activity is null by then, the reply is dropped.
            accountInfoViewModel.emailAvailability(
                getEmail()
            ) { email, available ->
                activity?.runOnUiThread {
                    // Stored before the connection check, but only for the address still in the
                    // field, so allChecksPass() never uses a reply for an earlier address.
                    if (getEmail() == email) isEmailAvailable = available
                    // When offline, the no-internet message is shown whatever address the reply
                    // was for, and tapping it does nothing.
                    if (DetectConnection.isInternetAvailable()) {
                        // ignore results for an address the user has since changed
                        if (getEmail() == email) {
                            if (available) {
                                showUsernameAvailability(available)
                                signUpTxtViewErrorMsgForEmail.show(false)
                            } else {
                                // For a taken address, continue is disabled directly and tapping
                                // the message goes to login.
                                showProceed(false)
                                signUpTxtViewErrorMsgForEmail.show(true)
                                setSpanEmailTaken()
                                signUpTxtViewErrorMsgForEmail.setOnClickListener {
                                    moveToLogin()
                                }
                            }
                        }
                    } else {
                        signUpTxtViewErrorMsgForEmail.show(true)
                        signUpTxtViewErrorMsgForEmail.text =
                            getString(R.string.msg_no_internet)
                        // The empty listener replaces a login click left over from an earlier
                        // taken-address message.
                        signUpTxtViewErrorMsgForEmail.setOnClickListener {}
                    }
                }

            }
        } else {
            signUpTxtViewErrorMsgForEmail.show(true)
            signUpTxtViewErrorMsgForEmail.text =
                getString(R.string.error_msg_enter_valid_email)
            signUpTxtViewErrorMsgForEmail.setOnClickListener {}
        }
    }

    private val passwordWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            checkPasswordEntry()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    }

    /**
     * A password under 7 characters only disables continue and shows no label error. From 7
     * characters on, the criteria check decides the label, and a failing password disables
     * continue. Only a passing password goes on to recheck the confirmation field.
     */
    private fun checkPasswordEntry(){
        val passwordText = accountInfoFragmentEditTextPassword.text
        // Hides the mismatch message on each password check. passwordsMatch shows it again if the
        // fields still differ.
        signUpTxtViewLabelErrorMsgConfirmPassword.show(false)
        if ((passwordText?.length ?: 0) < 7) {
            showProceed(false)
        } else if (!isPasswordMatchingCriteria(passwordText.toString())) {
            showProceed(false)
            // Sets the red error color. The passing branch resets both text and color, so the two
            // must always change together.
            signUpTxtViewLabelPassword.setTextColor(Color.parseColor("#FF7676"))
            signUpTxtViewLabelPassword.text =
                getString(R.string.error_password_not_valid)
        } else{
            signUpTxtViewLabelPassword.text = getString(R.string.label_password_info)
            signUpTxtViewLabelPassword.setTextColor(Color.parseColor("#99668CC2"))
            // Only a passing password reaches the confirmation check and, through it,
            // verifyAllDetails. Typing a valid password therefore re-enables continue only if the
            // confirmation already has 7 or more characters.
            checkConfirmPasswordEntry()
        }
    }
    private val confirmPasswordWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            checkConfirmPasswordEntry()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    }

    /**
     * Uses the same 7-character floor as the password. Below it, continue is disabled without
     * calling passwordsMatch, so no mismatch message appears while the confirmation is still being
     * typed.
     */
    private fun checkConfirmPasswordEntry(){
        val confirmPasswordText = accountInfoFragmentEditTextConfirmPassword.text
        signUpTxtViewLabelErrorMsgConfirmPassword.show(false)
        if ((confirmPasswordText?.length ?: 0) < 7) {
            showProceed(false)
        } else{
            verifyAllDetails()
        }
    }
    /**
     * Any change to either checkbox, checking or unchecking, recomputes the button.
     */
    private val checkboxListener: CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { _, _ ->
        verifyAllDetails()
    }

    private val checkboxPrivacyPolicyListener: CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { _, _ ->
        verifyAllDetails()
    }

    /**
     * The one place that sets the button from every check together.
     */
    private fun verifyAllDetails() {
        showProceed(allChecksPass())
    }

    private fun allChecksPass(): Boolean {
        // && stops at the first failure, so passwordsMatch and its label changes run only when the
        // email is valid and known to be available. Example: with a taken email, differing
        // passwords show no mismatch message until the email passes.
        return emailIsValid() && emailAvailable() && passwordsMatch() && termsOfServiceIsChecked() && privacyPolicyIsChecked()
    }

    private fun emailAvailable(): Boolean {
        return isEmailAvailable
    }

    /**
     * Reads the field fresh on each call. Only availability is stored between calls.
     */
    private fun emailIsValid(): Boolean {
        return validateEmail(
            accountInfoFragmentEditTextEmail.text.toString()
        )
    }

    /**
     * Returns the untrimmed text, matching the string the availability request was made with, so
     * the callback comparison is exact.
     */
    fun getEmail(): String {
        return accountInfoFragmentEditTextEmail.text.toString()
    }

    /**
     * Both fields empty fails without a message, so an untouched form does not show a mismatch
     * error and continue stays disabled. Besides returning a result, this shows or hides the
     * mismatch label and may turn the password label into an error. A matching password passes
     * only if it meets the password criteria.
     */
    private fun passwordsMatch(): Boolean {
        val password = accountInfoFragmentEditTextPassword.text.toString()
        val confirmPassword =
            accountInfoFragmentEditTextConfirmPassword.text.toString()

        if (password.isEmpty() && confirmPassword.isEmpty())
            return false
        else if (password != confirmPassword) {
            signUpTxtViewLabelErrorMsgConfirmPassword.show(true)
            signUpTxtViewLabelErrorMsgConfirmPassword.text =
                getString(R.string.error_password_mismatch)
        } else if (!isPasswordMatchingCriteria(password)) {
            signUpTxtViewLabelPassword.setTextColor(Color.parseColor("#FF7676"))
            signUpTxtViewLabelPassword.text =
                getString(R.string.error_password_not_valid)
        } else {
            signUpTxtViewLabelErrorMsgConfirmPassword.show(false)
            return true
        }
        // Both the mismatch branch and the criteria branch fall through to this false.
        return false
    }

    private fun termsOfServiceIsChecked(): Boolean {
        return accountInfoFragmentCheckBox.isChecked
    }
    private fun privacyPolicyIsChecked(): Boolean {
        return accountInfoFragmentPrivacyPolicyCB.isChecked
    }

    /**
     * When disabled, the click listener is also removed, so tapping the button does nothing. When
     * enabled, a tap submits and then hides the keyboard.
     */
    private fun showProceed(show: Boolean) {
        accountInfoBtnContinue.showEnabledPrimaryButton(show)
        accountInfoBtnContinue.setOnClickListener(if (!show) null else View.OnClickListener {
            proceed()
            scrollableContainer.hideKeyboard()
        })
    }

    /**
     * If available, this rechecks everything. If taken, it shows the login-linked message but does
     * not itself disable continue. setEmailView calls it only with true.
     */
    fun showUsernameAvailability(available: Boolean) {
        if (available) verifyAllDetails()
        else showErrorEmailAlreadytaken()
    }

    private fun showErrorEmailAlreadytaken() {
        signUpTxtViewErrorMsgForEmail.show(true)
        setSpanEmailTaken()
        signUpTxtViewErrorMsgForEmail.setOnClickListener {
            moveToLogin()
        }
    }

    /**
     * Colors fixed character ranges 0 to 33 and 33 to 41, so the error_msg_email_taken text in
     * every language must be at least 41 characters long or setSpan throws.
     */
    fun setSpanEmailTaken() {
        val spannable = SpannableString(getString(R.string.error_msg_email_taken))
        // message part in red, trailing login link in blue
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the color comes from Context.getColor. The else branch uses
            // Resources.getColor with the same ranges.
            spannable.setSpan(
                context?.getColor(
                    R.color.red
                )?.let { ForegroundColorSpan(it) }, 0, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                context?.getColor(
                    R.color.activityBGBlue
                )?.let { ForegroundColorSpan(it) }, 33, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            spannable.setSpan(
                context?.resources?.getColor(
                    R.color.red
                )?.let { ForegroundColorSpan(it) }, 0, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                context?.resources?.getColor(
                    R.color.activityBGBlue
                )?.let { ForegroundColorSpan(it) }, 33, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Replaces the whole message text. Callers set the click listener separately.
        signUpTxtViewErrorMsgForEmail.text = spannable
    }

    private fun proceed() {
        // Email and password are trimmed only here, while validation ran on the untrimmed text.
        // Leading or trailing spaces therefore pass the checks but are not sent.
        val email = accountInfoFragmentEditTextEmail.text.toString().trim()
        val password = accountInfoFragmentEditTextPassword.text.toString().trim()
        onAccountDetailsEntered(email, password)

    }

    /**
     * The label_terms text must be at least 31 characters long for the spans at 0 to 14 and 15 to
     * 31. The character at index 14 is in neither span.
     */
    private fun spannerText() {
        val spannableTermsLabel = SpannableString(getString(R.string.label_terms))
        // leading text toggles the checkbox
        val clickableTermsLabel: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                accountInfoFragmentCheckBox.toggle()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Removes the underline that ClickableSpan's default drawing adds.
                ds.isUnderlineText = false
            }
        }
        spannableTermsLabel.setSpan(clickableTermsLabel, 0, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // trailing text opens the terms and conditions
        val clickableTermsText: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                CustomWebviewHelper.loadTermsAndConditions(context)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        spannableTermsLabel.setSpan(clickableTermsText, 15, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Requires an attached activity because of activity!!. The pre-23 branch reads the
            // fragment's resources instead.
            spannableTermsLabel.setSpan(
                ForegroundColorSpan(activity!!.getColor(R.color.colorBlack)),
                0,
                14,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableTermsLabel.setSpan(
                ForegroundColorSpan(activity!!.getColor(R.color.colorBlue)),
                15,
                31,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            spannableTermsLabel.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.colorBlack)),
                0,
                14,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableTermsLabel.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.colorBlue)),
                15,
                31,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        accountInfoFragmentSpannerTextViewTerms?.text = spannableTermsLabel
        // LinkMovementMethod passes taps to the ClickableSpans. Without it the spans are drawn but
        // never clicked.
        accountInfoFragmentSpannerTextViewTerms.movementMethod =
            LinkMovementMethod.getInstance()
    }

    /**
     * Same structure as spannerText, but the link span ends at 29, so label_policy must be at
     * least 29 characters long.
     */
    private fun spannerPolicyText() {
        val spannablePolicyLabel = SpannableString(getString(R.string.label_policy))
        // leading text toggles the checkbox
        val clickablePolicyLabel: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                accountInfoFragmentPrivacyPolicyCB.toggle()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        spannablePolicyLabel.setSpan(clickablePolicyLabel, 0, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // trailing text opens the privacy policy
        val clickablePolicyText: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                CustomWebviewHelper.loadPrivacyPolicy(context)
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        spannablePolicyLabel.setSpan(clickablePolicyText, 15, 29, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // ContextCompat chooses the color call for the API level. If context is null, nothing here
        // runs, including the text and movement method, so the view keeps its layout text.
        context?.let {
            val blackColor  = ContextCompat.getColor(it, R.color.colorBlack)
            val blueColor   = ContextCompat.getColor(it, R.color.colorBlue)
            spannablePolicyLabel.setSpan(
                ForegroundColorSpan(blackColor),
                0,
                14,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannablePolicyLabel.setSpan(
                ForegroundColorSpan(blueColor),
                15,
                29,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            accountInfoFragmentSpannerTextViewPrivacyPolicy?.text = spannablePolicyLabel
            accountInfoFragmentSpannerTextViewPrivacyPolicy.movementMethod =
                LinkMovementMethod.getInstance()
        }
    }
}
