/*
 * Runs a three-step sign-up flow by swapping fragments into one container and gathering their
 * input into a shared SignUpObject. Fragments report back through the SignUpListener callbacks.
 * Each callback stores fields and then either moves to the next screen via setScreen or leaves the
 * activity. The injected AuthViewModel sends code requests, redeems codes and logs guests out. Its
 * state, error and redeemSuccessful streams, registered in onCreate, drive the loader, the error
 * messages and the final navigation. onCreateAccountEntered must run before
 * onAccountDetailsEntered, because the code request reads the stored name.
 */
package com.norvofen.arabits.signup.view

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf

import com.norvofen.arabits.R
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.utils.hideKeyboard
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.dashboard.view.profile.GuestLogoutDialog
import com.norvofen.arabits.signup.AuthViewModel
import com.norvofen.arabits.signup.model.SendCodeObject
import com.norvofen.arabits.signup.model.SignUpObject

import org.koin.android.ext.android.inject

class SignUpActivity : BaseActivity(R.layout.layout_base_header_container),
    BaseSignUpFragment.SignUpListener {
    /**
     * Filled in stages: name and grade from the first screen, then email and password from the
     * second. The whole object is bundled into the verify screen's arguments.
     */
    private var signUpObject: SignUpObject = SignUpObject()
    internal val signUpViewModel: AuthViewModel by inject()

    enum class SignUpScreen {
        CreateAccount,
        AccountInfo,
        VerifyEmail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar: Toolbar = findViewById(R.id.baseHeaderToolbar)
        setCustomActionBar(toolbar)
        // When the view model already holds a user name, the first screen is skipped and the
        // stored name and grade are applied as if entered, which opens AccountInfo directly.
        if (signUpViewModel.userName.isNullOrEmpty()) {
            setScreen(SignUpScreen.CreateAccount)
        } else {
            signUpViewModel.userName?.let {
                onCreateAccountEntered(it, signUpViewModel.grade)
            }
        }
        setUpBackListener()
        observeState()
    }

    override fun onResendButtonPressed() {
        // Relies on onAccountDetailsEntered having already stored the email and name.
        val sendCodeObject = SendCodeObject(signUpObject.username, signUpObject.name)
        signUpViewModel.sendCodeRequest(sendCodeObject)
    }

    private fun setUpBackListener() {
        setCloseListener()
    }

    override fun onVerifyEmail() {
        // Without a RedeemCode extra, verification goes straight to the congrats screen. With one,
        // the code is redeemed and navigation waits for redeemSuccessful to emit.
        if (intent.getStringExtra("RedeemCode") == null) {
            proceed()
        } else
            redeemCode(intent.getStringExtra("RedeemCode")!!)
    }

    private fun redeemCode(redeemCode: String) {
        signUpViewModel.redeemCode(redeemCode)
    }

    override fun onSetLogin() {
        findViewById<ConstraintLayout>(R.id.activity_dashboard_baseHeaderContainer)
            .displayToUser(getString(R.string.msg_email_verified))
        startActivity(Intent(this, DashboardActivity::class.java))
        // finishAffinity closes the sign-up task, so pressing back on the dashboard does not
        // return here.
        finishAffinity()
    }

    override fun onGuestMoveToLogin() {
        // Only guest users see the dialog, and logout runs only when guestLogout reports true. For
        // any other user the call does nothing.
        if (signUpViewModel.isGuestUser())
        GuestLogoutDialog(
            this,
            getString(R.string.You_need_to_log_out),{
                signUpViewModel.guestLogout {
                    if (it)
                        logout()
                }
            }
        ).show()
    }

    private fun proceed() {
        findViewById<ConstraintLayout>(R.id.activity_dashboard_baseHeaderContainer)
            .displayToUser(getString(R.string.msg_email_verified))
        startActivity(Intent(this, CongratsViewActivity::class.java))
        finish()
    }

    private fun observeState() {
        signUpViewModel.state.observe(this) {
            when (it) {
                BaseViewModel.BaseState.Loading -> showLoader()
                // Success and Error both hide the loader, and any other state leaves it as it is.
                BaseViewModel.BaseState.Success, BaseViewModel.BaseState.Error -> showLoader(false)
                else -> {}
            }
        }

        signUpViewModel.error.observe(this) {
            it.run {
                // An error with an empty message is ignored entirely: the keyboard stays open and
                // nothing is shown.
                if (errorMessage.isNotEmpty()) {
                    findViewById<ConstraintLayout>(R.id.activity_dashboard_baseHeaderContainer).hideKeyboard()
                    findViewById<ConstraintLayout>(R.id.activity_dashboard_baseHeaderContainer).displayToUser(errorMessage)
                }
            }
        }

        signUpViewModel.redeemSuccessful.observe(this) {
            val intent = Intent(this, CongratsViewActivity::class.java)
            intent.putExtra("message", getString(R.string.You_now_have_unlimitedfor))
            // The emitted value becomes the duration extra, sent alongside a fixed message.
            intent.putExtra("duration", it)
            startActivity(intent)
            finish()
        }
    }

    private fun showLoader(visible: Boolean = true) {
        findViewById<ProgressBar>(R.id.baseHeader_loader).show(visible)
    }

    override fun onCreateAccountEntered(studentName: String, studentGrade: String) {
        // Switching screens before storing the fields is harmless, because only VerifyEmail
        // receives the object as arguments.
        setScreen(SignUpScreen.AccountInfo)
        signUpObject.school_grade = studentGrade
        signUpObject.name = studentName
    }

    override fun onAccountDetailsEntered(email: String, password: String) {
        signUpObject.username = email
        signUpObject.password = password
        // The code request carries the email and the name, on the first send and on resend alike.
        val sendCodeObject = SendCodeObject(email, signUpObject.name)
        // The result is handled inside runOnUiThread so the fragment transaction runs on the main
        // thread. On false the user stays on AccountInfo.
        signUpViewModel.sendCodeRequest(sendCodeObject) {
            runOnUiThread {
                if (it) {
                    setScreen(SignUpScreen.VerifyEmail)
                }
            }
        }
    }

    internal fun setScreen(screen: SignUpScreen) {
        val fragment: BaseSignUpFragment = when (screen) {
            SignUpScreen.CreateAccount -> CreateAccountFragment()
            SignUpScreen.AccountInfo -> AccountInfoFragment()
            SignUpScreen.VerifyEmail -> VerifyEmailFragment()
        }
        // Only VerifyEmail gets arguments. By that point the object holds name, grade, email and
        // password.
        if (screen == SignUpScreen.VerifyEmail) {

            fragment.arguments = getArgumentsFor(signUpObject)
        }
        fragment.setListener(this);
        // Whether the back icon shows follows each fragment's own showBackButton flag.
        showActionBarIcon(fragment.showBackButton)
        transactFragment(fragment, R.id.layoutBaseHeaderContainerBody);
    }

    private fun getArgumentsFor(signUpObject: SignUpObject): Bundle {
        return bundleOf(
            Pair(
                getString(R.string.extra_intent_signupobject),
                signUpObject
            )
        )
    }

    private fun setCloseListener() {
        // The close icon routes to onBackPressed, so it behaves the same as the system back
        // button.
        findViewById<ImageView>(R.id.baseHeaderIvClose).setOnClickListener {
            onBackPressed()
        }
    }

}
