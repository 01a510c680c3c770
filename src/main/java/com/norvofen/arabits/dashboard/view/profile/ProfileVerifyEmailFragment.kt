/*
 * Screen where the user types an emailed code that is checked against the signed-in user's email
 * through ProfileViewModel; on success a non-cancelable alert appears whose OK logs the user out.
 * A TextWatcher on the code field gates the confirm button by length and enables the resend link
 * in step with it. Tapping resend swaps the link for a countdown fed by ResendTimer, sends a
 * request through the view model, and brings the link back when the timer calls onTimerFinished.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.norvofen.arabits.R
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.utils.hideKeyboard
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.dashboard.view.courses.SimpleDialog
import com.norvofen.arabits.dashboard.view.profile.Base.BaseProfileFragment
import com.norvofen.arabits.dashboard.view.profile.changepassword.ProfileViewModel
import com.norvofen.arabits.dashboard.view.profile.model.VerifyCodeObject
import com.norvofen.arabits.signup.util.ResendTimer

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ProfileVerifyEmailFragment : BaseProfileFragment(R.layout.fragment_profile_confirm_email) {
    private val sessionController: SessionController by inject()
    /**
     * Built on first use, which is inside proceed, so the user it holds is whatever the session
     * had at that moment.
     */
    private val util: UserDetailsUtil by lazy {
        UserDetailsUtil(sessionController)
    }
    private val vm: ProfileViewModel by viewModel()
    /**
     * The timer calls back into this fragment: updateResendText on each tick with the formatted
     * time left, and onTimerFinished at the end.
     */
    private val timer: ResendTimer by lazy {
        ResendTimer(::updateResendText, ::onTimerFinished)
    }

    override fun viewCreated() {
        view?.findViewById<ImageView>(R.id.profileVerifyEmailFragmentBack)?.setOnClickListener {
            // Handle the back press
            activity?.onBackPressed()
        }

        view?.findViewById<EditText>(R.id.verifyEmailFragmentEditTextCode)
            ?.addTextChangedListener(codeWatcher)
        // The link is hidden before the timer starts, so it cannot be tapped again until
        // onTimerFinished shows it.
        view?.findViewById<TextView>(R.id.verifyEmailFragmentTxtResend)?.setOnClickListener {
            showTimer()
            startTimer()
            resendCode()
        }
    }

    private fun resendCode() {
        // The result of the request is ignored
        vm.suspendUser {
        }
    }

    /**
     * A property initializer runs when the fragment is constructed, before viewCreated, so this
     * watcher already exists when it is attached there.
     */
    private val codeWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // Any edit clears an error left by a failed verification.
            showInvalidCodeError(false)
            val code = view?.findViewById<EditText>(R.id.verifyEmailFragmentEditTextCode)?.text?.toString()?.trim()
            // The length is of the trimmed text: "123" or "12 " leaves the button disabled, while
            // "1234" enables it.
            if (code?.length!! < 4) {
                showButton(mode = false)
                disableResend()
            } else {
                showButton()
                enableResend()
            }
        }
    }

    private fun updateResendText(timeLeft: String) {
        val resendTimerText = "Resend in $timeLeft"
        view?.findViewById<TextView>(R.id.verifyEmailFragmentTxtLabelResendTimer)
            ?.text = resendTimerText
    }

    private fun onTimerFinished() {
        hideTimer()
        showResend()
    }

    /**
     * With mode false the button gets the disabled background and a null click listener, so
     * tapping it does nothing until a later call passes true.
     */
    private fun showButton(mode: Boolean = true) {
        val background = (if (mode) R.drawable.bg_button_enable_blue else R.drawable.bg_button_disable_blue)

        view?.findViewById<Button>(R.id.verifyEmailFragmentBtnConfirm)
            ?.background = context?.getDrawable(background)
        view?.findViewById<Button>(R.id.verifyEmailFragmentBtnConfirm)?.setOnClickListener(if (mode) View.OnClickListener { proceed() } else null)
        view?.findViewById<Button>(R.id.verifyEmailFragmentBtnConfirm)
            ?.setOnEditorActionListener { _, actionId, _ ->
                if (mode && actionId == EditorInfo.IME_ACTION_DONE) {
                    proceed()
                    view?.findViewById<ConstraintLayout>(R.id.signup)?.apply {
                        hideKeyboard()
                    }
                }
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs.
                false
            }
    }

    private fun showInvalidCodeError(mode: Boolean = true) {
        view?.findViewById<TextView>(R.id.verifyEmailFragmentEditTextCodeErrorMessage)
            ?.show(mode)
    }

    /**
     * Sends nothing if the view, the stored user or its email is missing, because VerifyCodeObject
     * is then never built.
     */
    private fun proceed() {
        val verifyCodeObject = view?.findViewById<EditText>(R.id.verifyEmailFragmentEditTextCode)
            ?.text?.toString()?.trim()
            ?.let { code ->
                util.user?.email?.let {
                    VerifyCodeObject(code, it)
                }
            }
        verifyCodeObject?.let {
            // A failed check shows the error text, which the watcher hides again on the next edit.
            vm.verifyCode(verifyCodeObject) { success ->
                if (success) deleteAccountMessage()
                else showInvalidCodeError()
            }
        }
    }

    private fun deleteAccountMessage() {
        context?.let {
            // No negative button and not cancelable, so OK, which logs out, is the only way to
            // close it.
            SimpleDialog(
                it,
                onOkClicked = { logoutUser() },
                title = "Alert",
                message = getString(R.string.alert_delete_account),
                okText = "OK",
                showNegativeButton = false
            ).apply {
                setCancelable(false)
            }.show()
        }
    }

    private fun startTimer() {
        timer.startTimer()
    }

    /**
     * Also makes the resend link visible again, so showResend after it only repeats that step.
     */
    private fun hideTimer() {
        view?.findViewById<LinearLayout>(R.id.verifyEmailFragmentLayoutTimerContainer)?.visibility =
            View.GONE
        view?.findViewById<TextView>(R.id.verifyEmailFragmentTxtResend)?.visibility = View.VISIBLE
    }

    private fun showTimer() {
        view?.findViewById<LinearLayout>(R.id.verifyEmailFragmentLayoutTimerContainer)?.visibility =
            View.VISIBLE
        view?.findViewById<TextView>(R.id.verifyEmailFragmentTxtResend)?.visibility = View.GONE
    }

    private fun showResend() {
        view?.findViewById<TextView>(R.id.verifyEmailFragmentTxtResend)?.visibility = View.VISIBLE
    }

    private fun disableResend() {
        view?.findViewById<TextView>(R.id.verifyEmailFragmentTxtResend)?.isEnabled = false
    }

    private fun enableResend() {
        view?.findViewById<TextView>(R.id.verifyEmailFragmentTxtResend)?.isEnabled = true
    }

}
