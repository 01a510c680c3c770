/*
 * Runs the login screen's jobs under Robolectric against Backend: signing in, a guest account,
 * password reset and the version prompt. Each test builds a LoginActivity, drives it through
 * Screen by view id, and checks what Backend recorded, what the session holds and which activity
 * was started next. Backend.start and Screen.forgetMessages run before each test, and Koin is
 * stopped after each one. The request counters go by path suffix over every request Backend
 * recorded since start.
 */
package com.norvofen.arabits.login

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.norvofen.arabits.R
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.login.view.LoginActivity
import com.norvofen.arabits.signup.view.SignUpActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.Backend

/** Log in, guest account, password reset and the version check, from the login screen. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * Backend accepts these credentials at first; the reset test later shows the old password
     * refused.
     */
    private val email = "learner@example.com"
    private val password = "Learner123!"

    /**
     * Clearing the snackbar queue here keeps a message left from an earlier test from holding back
     * this test's first one.
     */
    @Before
    fun startBackend() {
        Backend.start()
        Screen.forgetMessages()
    }

    /**
     * Koin's global context is stopped so that the next test's application can start it again.
     */
    @After
    fun stopApp() = stopKoin()

    /**
     * setup() takes the activity through create, start and resume, so its fields are shown when
     * Screen.view looks for them.
     */
    private fun loginScreen() = Screen(Robolectric.buildActivity(LoginActivity::class.java).setup().get())

    /**
     * Screen.tap asserts that the button is enabled, so a disabled login button fails the test
     * instead of being skipped.
     */
    private fun Screen.logIn(email: String, password: String) {
        type(R.id.loginFragmentEditTextEmail, email)
        type(R.id.loginFragmentEditTextPassword, password)
        tap(R.id.loginFragmentBtnLogin)
    }

    private fun sessionController() = KoinJavaComponent.get(SessionController::class.java)

    private fun signIns() = Backend.requests().count { it.endsWith("/users/sign-in") }

    private fun otpRequests() = Backend.requests().count { it.endsWith("/users/forget") }

    @Test
    fun logInWithGoodCredentialsOpensTheDashboard() {
        val screen = loginScreen()
        screen.logIn(email, password)
        screen.awaitStarted(DashboardActivity::class.java)
        assertEquals(email, sessionController().getUser()?.email)
    }

    /**
     * The first tap has an empty password; a count of 1 after the second tap shows that the first
     * never reached the backend.
     */
    @Test
    fun anEmptyPasswordIsRefusedBeforeAnyRequest() {
        val screen = loginScreen()
        screen.logIn(email, "")
        screen.logIn(email, password)
        screen.awaitStarted(DashboardActivity::class.java)
        assertEquals("only the second tap signs in", 1, signIns())
    }

    @Test
    fun aWrongPasswordAndALockedAccountShowTheirMessages() {
        val screen = loginScreen()
        screen.logIn(email, "Wrong1234")
        screen.awaitText("Wrong email or password")
        Backend.lockAccount(email)
        screen.logIn(email, password)
        screen.awaitText("Your account has been locked")
        // After both refusals no activity was started and the session stores no user.
        assertNull(shadowOf(screen.activity).nextStartedActivity)
        assertNull(sessionController().getUser())
    }

    @Test
    fun aCodeThatDoesNotRedeemAfterLogInIsReported() {
        // The sign-in itself succeeds; the unknown code in the RedeemCode extra is what brings up
        // the message.
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).putExtra("RedeemCode", "NO-SUCH-CODE")
        val screen = Screen(Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get())
        screen.logIn(email, password)
        screen.awaitText("Something went wrong")
    }

    @Test
    fun createAccountMakesAGuestThatCanSignInAgain() {
        val screen = loginScreen()
        screen.tap(R.id.loginFragmentBtnCreateAccount)
        screen.awaitStarted(SignUpActivity::class.java)
        // The guest username comes from Prefs; a null from Backend.account fails the test at !!.
        val guest = Backend.account(KoinJavaComponent.get(Prefs::class.java).getGuestUserName())!!
        assertEquals("guest", guest.tier)
        assertNull(guest.email)

        Backend.expireSession(guest.username)
        // refreshToken on an expired guest session is expected to return 205 and to sign in
        // exactly once with the stored guest credentials, keeping the same user id.
        assertEquals(205, runBlocking { sessionController().refreshToken() })
        assertEquals("the stored guest credentials sign in", 1, signIns())
        assertEquals(guest.id, sessionController().getUser()?.id)
    }

    @Test
    fun passwordResetWithTheMailedCode() {
        val screen = loginScreen()
        screen.tap(R.id.loginFragmentTxtForgetPassword)
        screen.type(R.id.forgotPWFragmentEmailET, email)
        screen.tap(R.id.forgotPWFragmentBtnConfirm)
        Screen.await("mailed code") { Backend.emailCode(email) }
        // Resend asks for a new code and counts down in the link's place.
        screen.tap(R.id.forgotPWVerifyOTPFragmentTxtResend)
        screen.view<View>(R.id.forgotPWVerifyOTPFragmentLayoutTimerContainer)
        // takeIf waits for the second forget request, so the code is the resent one and not the
        // first.
        val code = Screen.await("second code") { Backend.emailCode(email).takeIf { otpRequests() == 2 } }

        // If the mailed code is 0000 it types 1111, otherwise 0000, so the typed code always
        // differs from the real one.
        screen.type(R.id.forgotPWVerifyOTPFragmentEditTextCode, if (code == "0000") "1111" else "0000")
        screen.tap(R.id.forgotPWVerifyOTPFragmentBtnConfirm)
        // Screen.view waits until the error message is shown, which is the refusal being checked.
        screen.view<View>(R.id.forgotPWVerifyOTPFragmentEditTextCodeErrorMessage)
        screen.type(R.id.forgotPWVerifyOTPFragmentEditTextCode, code)
        screen.tap(R.id.forgotPWVerifyOTPFragmentBtnConfirm)

        screen.type(R.id.newPWFragmentEditTextPassword, "Renewed456")
        screen.type(R.id.newPWFragmentEditTextConfirmPassword, "Renewed456")
        // A password without digits keeps confirm disabled, whether the confirmation differs or matches.
        screen.type(R.id.newPWFragmentEditTextPassword, "Renewedabc")
        assertFalse(screen.view<View>(R.id.newPWFragmentBtnConfirm).isEnabled)
        screen.type(R.id.newPWFragmentEditTextConfirmPassword, "Renewedabc")
        assertFalse(screen.view<View>(R.id.newPWFragmentBtnConfirm).isEnabled)
        // A valid matching pair re-enables confirm before the tap.
        screen.type(R.id.newPWFragmentEditTextPassword, "Renewed456")
        screen.type(R.id.newPWFragmentEditTextConfirmPassword, "Renewed456")
        screen.tap(R.id.newPWFragmentBtnConfirm)
        screen.awaitText(screen.activity.getString(R.string.password_reset_successful))

        // The old password is refused now, and only the new one reaches the dashboard.
        screen.logIn(email, password)
        screen.awaitText("Wrong email or password")
        screen.logIn(email, "Renewed456")
        screen.awaitStarted(DashboardActivity::class.java)
    }

    @Test
    fun versionCheckPromptsMandatoryAndOptionalUpdates() {
        // When latest equals minimum the prompt is mandatory: it cannot be cancelled and has no
        // visible negative button.
        Backend.setVersion(latest = "1.2.0", minimum = "1.2.0")
        loginScreen()
        val mandatory = Screen.await("mandatory prompt") { ShadowAlertDialog.getLatestAlertDialog() }
        assertTrue(mandatory.isShowing)
        assertFalse(shadowOf(mandatory).isCancelable)
        assertNotVisible(mandatory.getButton(AlertDialog.BUTTON_NEGATIVE))

        Backend.setVersion(latest = "1.2.0", minimum = "1.0.0")
        loginScreen()
        // getLatestAlertDialog still returns the mandatory dialog until a new one shows, so that
        // one is skipped.
        val optional = Screen.await("optional prompt") {
            ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== mandatory }
        }
        assertTrue(shadowOf(optional).isCancelable)
        assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)

        // An optional prompt waits a day before it shows again.
        loginScreen()
        // Waiting for the third version request makes sure the third screen's check reached
        // Backend.
        Screen.await("third version check") { Backend.requests().count { it.contains("arabits-version") }.takeIf { it >= 3 } }
        // The sleep and idle give the reply time to arrive and be handled; the same latest dialog
        // then shows that no new prompt appeared.
        Thread.sleep(500)
        Screen.idle()
        assertSame(optional, ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * AlertDialog.getButton returns null for a button the dialog lacks, which counts as not
     * visible.
     */
    private fun assertNotVisible(view: View?) = assertTrue(view == null || view.visibility != View.VISIBLE)
}
