/*
 * Tests sign-up under Robolectric: a guest is created from the login screen, named, given an email
 * and password, and then confirms the code Backend mailed. Helpers build each step on top of the
 * one before, and accountInfo reuses the intent the login screen started to build SignUpActivity.
 * Tests check the account Backend holds, the session user and the next started activity. Before
 * each test Backend is started and snackbars are cleared, and Koin is stopped after each.
 */
package com.norvofen.arabits.signup

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.dashboard.view.profile.CustomStaticWebViewActivity
import com.norvofen.arabits.login.Screen
import com.norvofen.arabits.login.view.LoginActivity
import com.norvofen.arabits.signup.view.CongratsViewActivity
import com.norvofen.arabits.signup.view.SignUpActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/** Sign-up of a guest with the code mailed to the new address, from the login screen. */
@RunWith(RobolectricTestRunner::class)
class SignUpJobTest {
    private val email = "new.learner@example.com"

    @Before
    fun startBackend() {
        Backend.start()
        Screen.forgetMessages()
    }

    @After
    fun stopApp() = stopKoin()

    /** Create account and name: returns the screen that asks for email and password. */
    private fun accountInfo(): Screen {
        val login = Screen(Robolectric.buildActivity(LoginActivity::class.java).setup().get())
        login.tap(R.id.loginFragmentBtnCreateAccount)
        // Robolectric records started activities without launching them, so SignUpActivity is
        // built here from the recorded intent.
        val intent = login.awaitStarted(SignUpActivity::class.java)
        val screen = Screen(Robolectric.buildActivity(SignUpActivity::class.java, intent).setup().get())
        screen.type(R.id.createAccountFragmentEditTextName, "New Learner")
        screen.tap(R.id.createAccountFragmentBtnContinue)
        return screen
    }

    /** Email, password and both agreements on the account info screen, until continue is enabled. */
    private fun Screen.fillAccountInfo() {
        type(R.id.accountInfoFragmentEditTextEmail, email)
        type(R.id.accountInfoFragmentEditTextPassword, "Welcome123")
        type(R.id.accountInfoFragmentEditTextConfirmPassword, "Welcome123")
        tap(R.id.accountInfoFragmentCheckBox)
        tap(R.id.accountInfoFragmentPrivacyPolicyCB)
        // Continue turns on only after the email is found free, which happens later, so this is
        // awaited instead of checked once.
        Screen.await("email found available") { view<View>(R.id.accountInfoBtnContinue).takeIf { it.isEnabled } }
    }

    private fun Screen.continueEnabled() = view<View>(R.id.accountInfoBtnContinue).isEnabled

    /** Create account, name, email and password: returns the verify screen and the mailed code. */
    private fun signUpUntilTheCode(): Pair<Screen, String> {
        val screen = accountInfo()
        screen.fillAccountInfo()
        screen.tap(R.id.accountInfoBtnContinue)
        // Backend.emailCode is polled until a code for the address exists.
        return screen to Screen.await("mailed code") { Backend.emailCode(email) }
    }

    private fun Screen.confirm(code: String) {
        type(R.id.verifyEmailFragmentEditTextCode, code)
        tap(R.id.verifyEmailFragmentBtnConfirm)
    }

    private fun sessionController() = KoinJavaComponent.get(SessionController::class.java)

    @Test
    fun signUpWithTheMailedCodeRegistersTheGuest() {
        val (screen, code) = signUpUntilTheCode()
        screen.confirm(code)
        screen.awaitStarted(CongratsViewActivity::class.java)
        val account = Backend.account(email)!!
        assertEquals("New Learner", account.name)
        assertEquals("free", account.tier)
        assertEquals(email, sessionController().getUser()?.email)
    }

    @Test
    fun aWrongCodeIsRefused() {
        val (screen, code) = signUpUntilTheCode()
        // The typed code always differs from the mailed one: 1111 if the mailed code is 0000,
        // otherwise 0000.
        screen.confirm(if (code == "0000") "1111" else "0000")
        screen.view<View>(R.id.verifyEmailFragmentEditTextCodeErrorMessage)
        // Nothing is registered for the address, and no activity was started.
        assertNull(Backend.account(email))
        assertNull(shadowOf(screen.activity).nextStartedActivity)
    }

    @Test
    fun continueNeedsAPasswordMeetingTheCriteriaAndAFreeEmail() {
        val screen = accountInfo()
        screen.fillAccountInfo()
        screen.type(R.id.accountInfoFragmentEditTextPassword, "Welcomeabc")
        assertFalse("a password without digits", screen.continueEnabled())
        screen.type(R.id.accountInfoFragmentEditTextConfirmPassword, "Welcomeabc")
        assertFalse("a matching password without digits", screen.continueEnabled())
        // With both passwords cleared, the terms checkbox is tapped twice and so ends up as it was
        // before.
        screen.type(R.id.accountInfoFragmentEditTextPassword, "")
        screen.type(R.id.accountInfoFragmentEditTextConfirmPassword, "")
        screen.tap(R.id.accountInfoFragmentCheckBox)
        screen.tap(R.id.accountInfoFragmentCheckBox)
        assertFalse("no password", screen.continueEnabled())

        screen.type(R.id.accountInfoFragmentEditTextPassword, "Welcome123")
        screen.type(R.id.accountInfoFragmentEditTextConfirmPassword, "Welcome123")
        assertTrue(screen.continueEnabled())
        // Typing a registered address brings up the taken message and turns continue off again.
        screen.type(R.id.accountInfoFragmentEditTextEmail, "learner@example.com")
        screen.awaitText(screen.activity.getString(R.string.error_msg_email_taken))
        assertFalse("a registered email", screen.continueEnabled())
    }

    @Test
    fun theTermsAndPolicyLinksOpenOnTheFirstTap() {
        val screen = accountInfo()
        for (id in listOf(R.id.accountInfoFragmentSpannerTextViewTerms, R.id.accountInfoFragmentSpannerTextViewPrivacyPolicy)) {
            val label = screen.view<TextView>(id)
            (label.text as Spanned).getSpans(15, 16, ClickableSpan::class.java).single().onClick(label)
            assertEquals(CustomStaticWebViewActivity::class.java.name, shadowOf(screen.activity).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndTheCallRetried() {
        val (screen, code) = signUpUntilTheCode()
        // Expiring the guest's access tokens before confirm makes the confirm call go through
        // /accesstoken/refresh and then succeed on retry.
        Backend.expireAccessTokens(KoinJavaComponent.get(Prefs::class.java).getGuestUserName())
        screen.confirm(code)
        screen.awaitStarted(CongratsViewActivity::class.java)
        assertTrue(Backend.requests().any { it.endsWith("/accesstoken/refresh") })
        assertEquals(email, Backend.account(email)?.email)
    }
}
