/*
 * Checks the one-time code sent for a password reset and lets the user ask for a new one. Typing
 * in the code field hides the error. Once the trimmed text reaches four characters, the confirm
 * button and the resend link are both enabled. Pressing confirm passes a code of exactly four
 * characters to onOTPEntered from BaseLoginFragment, whose failure callback shows the error.
 * Pressing resend swaps the resend link for a countdown, starts the ResendTimer and calls
 * onResendButtonPressed, and the timer's finish callback swaps them back. The code field is
 * blacklisted from session recording on each resume and cleared on pause.
 */
package com.norvofen.arabits.login.view.resetpassword

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.showEnabledPrimaryButton
import com.norvofen.arabits.login.view.BaseLoginFragment
import com.norvofen.arabits.signup.util.ResendTimer
import com.norvofen.arabits.utils.SmartLookAnalytics

class ResetPasswordVerifyOTPFragment : BaseLoginFragment(R.layout.fragment_reset_password_verify_otp) {

    /**
     * The timer is built on first use, so it is created only when resend is first pressed.
     * ResendTimer receives one callback for the formatted remaining time and one for when it
     * finishes.
     */
    private val timer: ResendTimer by lazy {
        ResendTimer(
            ::updateResendText,
            ::onTimerFinished
        )
    }



    /**
     *
     * Updates the resend timer text
     *
     * @param timeLeft - time left before user can resend the OTP
     */
    fun updateResendText(timeLeft: String) {
        val updatedText = "Resend in $timeLeft"
        // This uses view? instead of requireView(), so a tick that arrives when no view exists is
        // dropped instead of throwing.
        view?.findViewById<TextView>(R.id.forgotPWVerifyOTPFragmentTxtLabelResendTimer)?.text = updatedText
    }

    fun onTimerFinished() {
        hideTimer()
        showResend()
    }



    override fun viewCreated() {
        requireView().findViewById<Button>(R.id.forgotPWVerifyOTPFragmentBtnConfirm).setOnClickListener {
            onConfirmPressed()
        }

        requireView().findViewById<TextView>(R.id.forgotPWVerifyOTPFragmentTxtResend)?.setOnClickListener {
            // The resend link is hidden while the countdown runs, so it cannot be pressed again
            // until onTimerFinished shows it.
            showTimer()
            startTimer()
            onResendButtonPressed()
        }
        requireView().findViewById<EditText>(R.id.forgotPWVerifyOTPFragmentEditTextCode).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                showError(show = false)
                requireView().findViewById<EditText>(R.id.forgotPWVerifyOTPFragmentEditTextCode).text.toString().let { otp ->
                    if (otp.trim().length < 4) {
                        enableConfirmButton(false)
                        disableResend()
                    } else {
                        enableConfirmButton(true)
                        enableResend()
                    }
                }
            }

        })


    }

    private fun setupSmartLook() {
        SmartLookAnalytics.resumeScreenRecording()

        // Ensure all sensitive views are blacklisted
        SmartLookAnalytics.registerBlacklistedViews(
            listOf(requireView().findViewById<EditText>(R.id.forgotPWVerifyOTPFragmentEditTextCode))
        )
    }

    override fun onResume() {
        super.onResume()
        setupSmartLook()
    }

    private fun enableConfirmButton(enable: Boolean = true) {
        requireView().findViewById<Button>(R.id.forgotPWVerifyOTPFragmentBtnConfirm).showEnabledPrimaryButton(enable)
    }

    private fun onConfirmPressed() {
        getEnteredOTP().let { enteredOTP ->
            if (allChecksPass()) {
                onOTPEntered(enteredOTP) {
                    showError()
                }
            } else {
                showError()
            }
        }
    }

    /**
     * @param show - flag to visible error message.
     */
    private fun showError(show: Boolean = true) {
        requireView().findViewById<TextView>(R.id.forgotPWVerifyOTPFragmentEditTextCodeErrorMessage).show(show)
    }

    /**
     * This counts untrimmed characters, so only exactly four passes, while the watcher's length
     * check uses the trimmed text.
     */
    private fun allChecksPass() = getEnteredOTP().length == 4

    /**
     * @return the entered OTP from the edit text.
     */
    private fun getEnteredOTP(): String {
        return requireView().findViewById<EditText>(R.id.forgotPWVerifyOTPFragmentEditTextCode).text.toString()
    }

    private fun startTimer() {
        timer.startTimer()
    }

    private fun hideTimer() {
        view?.findViewById<LinearLayout>(R.id.forgotPWVerifyOTPFragmentLayoutTimerContainer)?.apply {
            this.show(false)
        }

        view?.findViewById<TextView>(R.id.forgotPWVerifyOTPFragmentTxtResend)?.apply {
            this.show(true)
        }
    }

    private fun showTimer() {
        requireView().findViewById<LinearLayout>(R.id.forgotPWVerifyOTPFragmentLayoutTimerContainer).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.forgotPWVerifyOTPFragmentTxtResend).visibility = View.GONE
    }

    private fun showResend() {
        view?.findViewById<TextView>(R.id.forgotPWVerifyOTPFragmentTxtResend)?.apply {
            this.show(true)
        }
    }

    private fun disableResend() {
        requireView().findViewById<TextView>(R.id.forgotPWVerifyOTPFragmentTxtResend)?.apply {
            this.isEnabled = false
        }
    }

    private fun enableResend() {
        requireView().findViewById<TextView>(R.id.forgotPWVerifyOTPFragmentTxtResend)?.apply {
            this.isEnabled = true
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the code fires the text watcher, which disables confirm and resend for the now
        // empty field.
        requireView().findViewById<EditText>(R.id.forgotPWVerifyOTPFragmentEditTextCode).text.clear()
        pauseSmartLookScreen()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Recording is resumed when the fragment is destroyed, after onPause paused it.
        resumeSmartLookScreen()
    }

}
