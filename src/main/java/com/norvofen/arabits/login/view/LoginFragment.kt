/*
 * Drives the login screen: it wires the logo, create-account, forgot-password and close or
 * do-it-later controls once the view exists, and keeps the login button's look and click handler
 * in step with the email and password fields. Text watchers are attached in onResume and removed
 * in onPause, and each edit re-runs verifyAllChecks and passes the result to showButton, which
 * swaps the drawable and installs or clears the login handlers. proceedToLogin reads both fields,
 * checks them again and hands them to onLogin from BaseLoginFragment, or shows an error message in
 * the container.
 */
package com.norvofen.arabits.login.view

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.showAppDetailsDialog
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.utils.SmartLookAnalytics

class LoginFragment : BaseLoginFragment(R.layout.fragment_login) {

    /**
     * Runs once the layout exists; listeners set here last for the view's life, unlike the text
     * watchers, which are attached and detached with each resume and pause.
     */
    override fun viewCreated() {
        setForgotPasswordListener()
        clearFocus()

        //Open the app details dialog
        requireView().findViewById<ImageView>(R.id.loginFragmentIvLogo)?.apply {
            setOnClickListener {
                this@LoginFragment.context?.apply {
                    showAppDetailsDialog(this)
                }
            }
        }

        requireView().findViewById<Button>(R.id.loginFragmentBtnCreateAccount)?.apply {
            setOnClickListener { proceedToSignUp() }
        }
        // A non-null role from the host shows a close icon that finishes the activity; otherwise
        // the do-it-later text is shown and opens the dashboard. The cast requires the host to be
        // a BaseActivity.
        if ((activity as BaseActivity).getUserRole() != null) {
            requireView().findViewById<ImageView>(R.id.loginFragmentCloseIM).show(true)
            requireView().findViewById<ImageView>(R.id.loginFragmentCloseIM)?.setOnClickListener {
                activity?.finish()
            }
        } else {
            requireView().findViewById<TextView>(R.id.loginFragmentTxtDoitLater).show(true)
            requireView().findViewById<TextView>(R.id.loginFragmentTxtDoitLater)?.setOnClickListener {
                proceedToDashboard()
            }
        }
    }

    /**
     * Registers both credential fields as blacklisted views with SmartLookAnalytics; it is called
     * from onResume, when the view is certain to exist.
     */
    private fun setupSmartLook() {
        SmartLookAnalytics.registerBlacklistedViews(
            listOf(
                requireView().findViewById<EditText>(R.id.loginFragmentEditTextEmail),
                requireView().findViewById<EditText>(R.id.loginFragmentEditTextPassword)
            )
        )
    }

    /**
     * Pairing add here with remove in onPause keeps exactly one watcher per field, so they do not
     * pile up across resumes; the button state is then recomputed because the fields may hold text
     * that no watcher saw.
     */
    override fun onResume() {
        super.onResume()
        setupSmartLook()
        requireView().findViewById<EditText>(R.id.loginFragmentEditTextEmail)?.apply {
            addTextChangedListener(emailWatcher)
        }
        requireView().findViewById<EditText>(R.id.loginFragmentEditTextPassword)?.apply {
            addTextChangedListener(passwordWatcher)
        }

        //Refresh the login button state for the current input
        showButton(verifyAllChecks())
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<EditText>(R.id.loginFragmentEditTextEmail)?.apply {
            removeTextChangedListener(emailWatcher)
        }
        requireView().findViewById<EditText>(R.id.loginFragmentEditTextPassword)?.apply {
            removeTextChangedListener(passwordWatcher)
        }
        SmartLookAnalytics.stopScreenRecording()
    }

    private fun clearFocus() {
        requireView().findViewById<EditText>(R.id.loginFragmentEditTextEmail)?.clearFocus()
        requireView().findViewById<EditText>(R.id.loginFragmentEditTextPassword)?.clearFocus()
    }

    /**
     * True only when the trimmed email and the untrimmed password both have at least three
     * characters. For example, an email of "  ab " trims to length 2 and gives false whatever the
     * password, while "abc" with "123" gives true.
     */
    private fun verifyAllChecks(): Boolean {
        var result: Boolean
        requireView().findViewById<EditText>(R.id.loginFragmentEditTextEmail).apply {
            val emailLength = text.toString().trim().length
            result = emailLength >= 3

            requireView().findViewById<EditText>(R.id.loginFragmentEditTextPassword).apply {
                val passwordLength = text.toString().length
                result = emailLength >= 3 && passwordLength >= 3
            }
        }
        return result
    }

    /*To prevent [LoginFragmentBtnLogin] button enabled throughout*/
    private fun showButton(show: Boolean = true) {
        // Every call replaces both listeners, so the latest call decides the state; when show is
        // false the click listener is null and tapping the disabled-looking button does nothing.
        val idDrawable =
            if (show) R.drawable.bg_button_enable_blue else R.drawable.bg_button_disable_blue
        requireView().findViewById<Button>(R.id.loginFragmentBtnLogin).apply {
            background = this@LoginFragment.context?.getDrawable(idDrawable)
            setOnClickListener(if (show) View.OnClickListener { proceedToLogin() } else null)
            // The editor action logs in only on IME_ACTION_DONE while enabled, and returns false
            // so the action is not consumed.
            setOnEditorActionListener { _, actionId, _ ->
                if (show && actionId == EditorInfo.IME_ACTION_DONE) {
                    proceedToLogin()
                }
                false
            }
        }
    }

    /**
     * Both watchers act only after the text has changed and recompute from both fields at once, so
     * editing either field can enable or disable the button.
     */
    private val emailWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            showButton(verifyAllChecks())
        }
    }

    private val passwordWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            showButton(verifyAllChecks())
        }
    }

    /**
     * Both values are trimmed before being passed on, but the check re-reads the fields itself; if
     * it fails, the error message is shown in mainFragmentContainer instead of calling onLogin.
     */
    private fun proceedToLogin() {
        var email: String
        var password: String
        requireView().findViewById<EditText>(R.id.loginFragmentEditTextEmail).apply {
            email = text.toString().trim()
        }
        requireView().findViewById<EditText>(R.id.loginFragmentEditTextPassword).apply {
            password = text.toString().trim()
        }
        if (verifyAllChecks()) {
            onLogin(email, password)
        } else displayToUser(
            requireView().findViewById<ConstraintLayout>(R.id.mainFragmentContainer),
            getString(R.string.error_msg_login)
        )
    }

    private fun proceedToSignUp() {
        onCreateSignUp()
    }

    /**
     * Starts DashboardActivity without finishing the current activity.
     */
    private fun proceedToDashboard(){
        startActivity(Intent(activity, DashboardActivity::class.java))
    }

    private fun setForgotPasswordListener() {
        requireView().findViewById<TextView>(R.id.loginFragmentTxtForgetPassword).apply {
            setOnClickListener {
                onForgotSelected()
            }
        }
    }
}
