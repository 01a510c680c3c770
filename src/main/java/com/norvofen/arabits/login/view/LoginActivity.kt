/*
 * Hosts the whole login flow in one container: setScreen swaps fragments, and this activity acts
 * as their LoginListener. Each listener callback starts work on the injected AuthViewModel. Login
 * and guest results come back through lambdas and lead to the dashboard, sign-up, or redeeming the
 * "RedeemCode" extra. Password-reset progress arrives through passwordResetState, which is
 * observed only from choosing forgot password until setScreen returns to Login. Along the way the
 * screens move ForgotPassword → PasswordResetOTP → PasswordReset → Login as the states OTPSent,
 * OTPVerified and PasswordResetSuccessful arrive.
 */
package com.norvofen.arabits.login.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.norvofen.arabits.R
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.utils.hideKeyboard
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.login.PasswordResetUtil
import com.norvofen.arabits.login.model.LoginObject
import com.norvofen.arabits.login.view.resetpassword.NewPasswordFragment
import com.norvofen.arabits.login.view.resetpassword.PasswordResetFragment
import com.norvofen.arabits.login.view.resetpassword.ResetPasswordVerifyOTPFragment
import com.norvofen.arabits.signup.AuthViewModel
import com.norvofen.arabits.signup.view.CongratsViewActivity
import com.norvofen.arabits.signup.view.SignUpActivity
import com.norvofen.arabits.utils.SmartLookAnalytics
import org.koin.android.ext.android.inject

class LoginActivity : BaseActivity(R.layout.layout_base_header_container), BaseLoginFragment.LoginListener {

    private val loginViewModel: AuthViewModel by inject()

    /**
     * onEmailEntered and onOTPEntered set this, and each call replaces the previous lambda.
     * Nothing clears it. resetPasswordObserver invokes it on InvalidEmail or InvalidOTP.
     */
    private var fragmentErrorCallback: (() -> Unit)? = null

    override fun onLogin(email: String, password: String) {
        // runOnUiThread keeps the UI work on the main thread, whichever thread delivers the
        // callback. If success is false, this callback does nothing.
        loginViewModel.attemptLogin(LoginObject(email, password))
        { success, user ->
            runOnUiThread {
                if (success) {
                    user.name?.let {
                        SmartLookAnalytics.userIdentifier(it)
                    }
                    SmartLookAnalytics.loginEvent()
                    // A pending access code is redeemed instead of going straight to the dashboard
                    val accessCode = intent.getStringExtra("RedeemCode")
                    // Both a missing extra and a blank one such as "  " lead to proceed().
                    if (accessCode == null || accessCode.isBlank())
                        proceed()
                    else
                        redeemAccessCode(accessCode)
                }
            }

        }
    }

    fun redeemAccessCode(accessCode: String?) {
        // A null code becomes "". The result arrives through the redeemSuccessful observer, which
        // opens CongratsViewActivity. The dashboard is not started on this path here.
        loginViewModel.redeemCode(accessCode ?: "")
    }

    override fun onCreateSignUp() {
        // The user argument is unused. On success, sign-up opens on top of this activity and this
        // activity is not finished.
        loginViewModel.attemptGuest { success, user ->
            runOnUiThread {
                if (success) {
                    val intent = Intent(this, SignUpActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    fun proceed() {
        val intent = Intent(this, DashboardActivity::class.java)
        startActivity(intent)
        // finishAffinity also closes the activities below this one in the task, so pressing back
        // from the dashboard cannot return to login.
        finishAffinity()
    }


    private fun showLoader(show: Boolean = true) {
        val loader = findViewById<ProgressBar>(R.id.baseHeader_loader)
        loader.show(show)
    }

    private fun observeState() {
        // The value emitted by redeemSuccessful is passed on as the "duration" extra.
        loginViewModel.redeemSuccessful.observe(this, Observer<String> {
            val intent = Intent(this, CongratsViewActivity::class.java)
                .apply {
                    putExtra("message", getString(R.string.You_now_have_unlimitedfor))
                    putExtra("duration", it)
                }
            startActivity(intent)
        })
        // Loading shows the loader, and Success and Error hide it. Any other state leaves the
        // loader unchanged.
        loginViewModel.state.observe(this, Observer<BaseViewModel.BaseState> {
            when (it) {
                BaseViewModel.BaseState.Loading -> this@LoginActivity.showLoader()
                BaseViewModel.BaseState.Success -> this@LoginActivity.showLoader(false)
                BaseViewModel.BaseState.Error -> this@LoginActivity.showLoader(false)
                else -> {
                }
            }

        })

        observeForErrors(loginViewModel)
    }

    override fun handleError(errorResult: ErrorResult<*>) {
        super.handleError(errorResult)
        // The keyboard is hidden and the message shown only when the error message is non-empty.
        if (errorResult.errorMessage.isNotEmpty()) {
            findViewById<ConstraintLayout>(R.id.activity_dashboard_baseHeaderContainer)
                .hideKeyboard()
            findViewById<ConstraintLayout>(R.id.activity_dashboard_baseHeaderContainer)
                .displayToUser(errorResult.errorMessage)
        }
    }

    override fun onForgotSelected() {
        // The reset observer is attached here, so reset states drive navigation only after the
        // user starts the forgot-password flow.
        setScreen(LoginScreen.ForgotPassword)
        listenToPasswordResetState()
    }

    override fun onEmailEntered(email: String, onError: () -> Unit) {
        loginViewModel.sendOTPForPasswordReset(email)
        fragmentErrorCallback = onError
    }

    override fun onNewPasswordSet(newPassword: String) {
        loginViewModel.sendNewPasswordRequest(newPassword)
    }

    override fun onOTPEntered(otp: String, onError: () -> Unit) {
        loginViewModel.verifyOTPForPassword(otp)
        fragmentErrorCallback = onError
    }

    override fun onResendButtonPressed() {
        loginViewModel.resendOTP()
    }

    /**
     * These are the screens setScreen can show in the single container.
     */
    private enum class LoginScreen {
        Login,
        ForgotPassword,
        PasswordReset,
        PasswordResetOTP
    }

    private fun hideBackButton() {
        findViewById<ImageView>(R.id.baseHeaderIvClose)?.visibility = View.GONE
    }

    private fun showBackButton() {
        findViewById<ImageView>(R.id.baseHeaderIvClose)?.visibility = View.VISIBLE
    }

    /**
     * Every call builds a new fragment instance. The Login branch also detaches the reset
     * observer, so reset states that come later cannot move the screens.
     */
    private fun setScreen(screen: LoginScreen) {
        val fragment = when (screen) {
            LoginScreen.Login    -> {
                hideBackButton()
                listenToPasswordResetState(false)
                LoginFragment()
            }

            LoginScreen.ForgotPassword      -> {
                showBackButton()
                PasswordResetFragment()
            }

            LoginScreen.PasswordResetOTP    -> {
                showBackButton()
                ResetPasswordVerifyOTPFragment()
            }
            LoginScreen.PasswordReset ->  {
                showBackButton()
                NewPasswordFragment()
            }
        }
        fragment.setListener(this)
        // The action-bar icon follows each fragment's own showBackButton flag, which is separate
        // from the close ImageView toggled above.
        showActionBarIcon(fragment.showBackButton)
        transactFragment(fragment, R.id.baseHeaderLayoutContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.baseHeaderToolbar)
        setCustomActionBar(toolbar)
        // The first screen is Login. Its branch removes the reset observer even though it has not
        // been added yet.
        setScreen(LoginScreen.Login)
        setUpBackListener()
        observeState()
    }

    private fun setUpBackListener() {
        setCloseListener()
    }

    private fun setCloseListener() {
        findViewById<ImageView>(R.id.baseHeaderIvClose).setOnClickListener {
            onBackPressed()
        }
    }

    private fun showError(message: String){
        val layout: FrameLayout = findViewById<FrameLayout>(R.id.baseHeaderLayoutContainer)
        layout.displayToUser(message)
    }

    private val resetPasswordObserver = Observer<PasswordResetUtil.PasswordResetState> {
        // The loader is visible only while the state is Loading, and every other state hides it.
        showLoader(it == PasswordResetUtil.PasswordResetState.Loading)
        when(it){
            PasswordResetUtil.PasswordResetState.OTPSent -> {
                setScreen(LoginScreen.PasswordResetOTP)
            }
            PasswordResetUtil.PasswordResetState.InvalidEmail -> {
                // The rejected-input handling is left to the fragment that supplied the lambda.
                // Nothing happens if no lambda has been stored.
                fragmentErrorCallback?.invoke()
            }
            PasswordResetUtil.PasswordResetState.InvalidOTP -> {
                fragmentErrorCallback?.invoke()
            }
            PasswordResetUtil.PasswordResetState.OTPVerified -> {
                setScreen(LoginScreen.PasswordReset)
            }
            PasswordResetUtil.PasswordResetState.PasswordResetSuccessful -> {
                // Switching to Login also stops reset observation. The confirmation message is
                // then shown in the container.
                setScreen(LoginScreen.Login)
                showError(getString(R.string.password_reset_successful))
            }
            else -> {
            }
        }
    }

    private fun listenToPasswordResetState(listen: Boolean = true){
        if(listen) {
            loginViewModel.passwordResetState.observe(this, resetPasswordObserver)
        }else loginViewModel.passwordResetState.removeObserver(resetPasswordObserver)
    }

    override fun onBackPressed() {
        // On the new-password screen, back discards the reset and returns to Login. On every other
        // screen, back uses the default behaviour.
        if(newPasswordScreenIsShowing())
            discardCurrentResetProgress()
        else super.onBackPressed()
    }

    private fun discardCurrentResetProgress() {
        setScreen(LoginScreen.Login)
        // This step resets the reset-flow state in the view model, so a later attempt starts
        // fresh.
        loginViewModel.initializePasswordResetUtils()
    }

    private fun newPasswordScreenIsShowing(): Boolean {
        // A throwaway NewPasswordFragment is built only to read its fragmentTag. The result is
        // true only if a fragment with that tag is found and is visible.
        return getFragmentByTag(NewPasswordFragment().fragmentTag)?.isVisible == true
    }
}
