/*
 * Runs the sign-up step where the user enters the emailed verification code. The confirm button
 * and resend link are enabled once the trimmed code has at least four characters. Confirming sends
 * the code, with the sign-up details from the fragment arguments, to AuthViewModel as a
 * SetLoginObject. Two Boolean LiveData results from the view model either move on or show the
 * invalid-code message. A lazily built ResendTimer swaps the resend link for a countdown until it
 * calls back.
 */
package com.norvofen.arabits.signup.view

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.lifecycle.Observer

import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.hideKeyboard
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.signup.AuthViewModel
import com.norvofen.arabits.signup.model.SetLoginObject
import com.norvofen.arabits.signup.model.SignUpObject
import com.norvofen.arabits.signup.util.ResendTimer
import com.norvofen.arabits.utils.SmartLookAnalytics

import kotlinx.android.synthetic.main.fragment_verify_email.view.*

import org.koin.android.ext.android.inject

class VerifyEmailFragment : BaseSignUpFragment(R.layout.fragment_verify_email) {

    private val signUpViewModel: AuthViewModel by inject()
    private var signUpObject: SignUpObject? = null

    /**
     * Built only on the first resend tap; the timer reports progress through updateResendText and
     * ends through onTimerFinished.
     */
    private val timer = lazy { ResendTimer(::updateResendText, ::onTimerFinished) }
    /**
     * A true result logs sign-up completion and moves on; false shows the error under the code
     * field, which the next edit hides again.
     */
    private val verifyEmailObserver = Observer<Boolean> { verificationSuccessful ->
        if (verificationSuccessful) {
            SmartLookAnalytics.signUpCompleteEvent()
            onVerifyEmail()
        } else {
            showInvalidCodeError()
        }
    }

    private val setLoginObserver = Observer<Boolean> { setLoginSuccessful ->
        if (setLoginSuccessful) {
            SmartLookAnalytics.signUpCompleteEvent()
            onSetLogin()
        } else {
            showInvalidCodeError()
        }
    }

    override fun viewCreated() {
        requireView().verifyEmailFragmentEditTextCode?.addTextChangedListener(codeWatcher)
        requireView().verifyEmailFragmentTxtResend?.setOnClickListener {
            showTimer()
            startTimer()
            onResendButtonPressed()
        }

        // Read from the arguments under a key held in a string resource; proceed later copies its
        // username, password, name and grade.
        signUpObject = arguments?.getSerializable(getString(R.string.extra_intent_signupobject)) as SignUpObject

        // Set the Observer
        setObserver()

        SmartLookAnalytics.signUpStartEvent()

    }

    private fun setupSmartLook() {

        SmartLookAnalytics.stopScreenRecording()

    }




    /**
     * Screen recording is stopped each time the fragment resumes, before the base class resumes.
     */
    override fun onResume() {
        setupSmartLook()
        super.onResume()
    }

    private fun setObserver() {
        // Observed with the fragment as lifecycle owner, so results are delivered only while it is
        // at least started.
        signUpViewModel.verificationSuccessful.observe(this, verifyEmailObserver)
        signUpViewModel.setLoginSuccessful.observe(this, setLoginObserver)
    }

    /**
     * Uses view? rather than requireView, so a call that arrives when no view exists does nothing
     * instead of throwing.
     */
    fun updateResendText(timeLeft: String) {
        val text = "Resend in $timeLeft"
        view?.verifyEmailFragmentTxtLabelResendTimer?.text = text
    }

    fun onTimerFinished() {
        hideTimer()
        showResend()
    }

    private val codeWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            showInvalidCodeError(false)
            // The trimmed length decides the state: " 123 " trims to three characters, so the
            // button and resend stay disabled, while "1234" enables both.
            requireView().verifyEmailFragmentEditTextCode?.text?.toString()?.trim()!!.let {
                if (it.length < 4) {
                    showButton(false)
                    disableResend()
                } else {
                    showButton()
                    enableResend()
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = //nop
                Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = //nop
                Unit

    }

    private fun showButton(show: Boolean = true) {
        requireView().verifyEmailFragmentBtnConfirm?.background =
                context?.getDrawable(if (show) R.drawable.bg_button_enable_blue
                else R.drawable.bg_button_disable_blue)
        // Passing null removes the listener, so taps on the disabled-looking button do nothing.
        requireView().verifyEmailFragmentBtnConfirm?.setOnClickListener(if (show) View.OnClickListener { proceed() } else null)
        requireView().verifyEmailFragmentBtnConfirm?.setOnEditorActionListener { _, actionId, _ ->
            if (show && actionId == EditorInfo.IME_ACTION_DONE) {
                proceed()
                hideKeyboard(requireView().signup)
            }
            // Returning false leaves the action unconsumed, so default handling still runs.
            false
        }
    }

    private fun showInvalidCodeError(visible: Boolean = true) {
        requireView().verifyEmailFragmentEditTextCodeErrorMessage?.show(visible)
    }

    private fun proceed() {
        val code = requireView().verifyEmailFragmentEditTextCode?.text.toString().trim()

        // Each field stays null if the arguments object lacks it; the session token is the current
        // refresh token.
        val setLoginObject = SetLoginObject(
            username = signUpObject?.username,
            password = signUpObject?.password,
            name = signUpObject?.name,
            school_grade = signUpObject?.school_grade,
            sessionToken = signUpViewModel.sessionController?.getRefreshToken(),
            verification_code = code

        )

        // Nothing is returned here; the fragment reacts only to the view model results it
        // observes.
        signUpViewModel.verifyEmailRequest(setLoginObject)
    }

    private fun startTimer() {
        timer.value.startTimer()
    }

    private fun hideTimer() {
        view?.verifyEmailFragmentLayoutTimerContainer?.visibility = View.GONE
        view?.verifyEmailFragmentTxtResend?.visibility = View.VISIBLE
    }

    /**
     * While the countdown shows, the resend link is gone, so it cannot be tapped again mid-count.
     */
    private fun showTimer() {
        requireView().verifyEmailFragmentLayoutTimerContainer?.visibility = View.VISIBLE
        requireView().verifyEmailFragmentTxtResend?.visibility = View.GONE
    }

    private fun showResend() {
        view?.verifyEmailFragmentTxtResend?.visibility = View.VISIBLE
    }

    private fun disableResend() {
        requireView().verifyEmailFragmentTxtResend?.isEnabled = false
    }

    private fun enableResend() {
        requireView().verifyEmailFragmentTxtResend?.isEnabled = true
    }
}
