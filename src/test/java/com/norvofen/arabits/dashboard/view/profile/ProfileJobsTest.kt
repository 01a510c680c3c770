/*
 * Tests the profile and its account settings under Robolectric, opening them as the app does: the
 * splash screen, then the dashboard from its started intent, then the profile from the dashboard's
 * profile button. Each test signs the learner in, or signs a guest up, before that chain runs. It
 * works the screens through Screen helpers and afterwards checks the backend's accounts, mails and
 * requests. Dialogs are read from the latest AlertDialog that is showing, and confirm idles the
 * main looper after the positive button so that the next dialog or screen is posted before it is
 * looked for.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.app.AlertDialog
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.SplashScreenActivity
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.dashboard.utils.CustomWebviewHelper
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.login.Screen
import com.norvofen.arabits.login.Screen.Companion.await
import com.norvofen.arabits.login.model.LoginObject
import com.norvofen.arabits.login.view.LoginActivity
import com.norvofen.arabits.signup.view.SignUpActivity
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.Backend
import java.time.Duration

/** The profile (J18) and its account settings: edit (J19), password (J20), personal data (J21), deletion (J22). */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private val email = "learner@example.com"

    @Before
    fun startBackend() {
        Backend.start()
        Screen.forgetMessages()
    }

    @After
    fun stopApp() = stopKoin()

    /**
     * A function, not a stored value, so each call asks the current Koin context.
     */
    private fun sessionController() = KoinJavaComponent.get(SessionController::class.java)

    /**
     * runBlocking returns the login's result, which the password test checks for Success.
     */
    private fun signIn(password: String = "Learner123!") = runBlocking {
        sessionController().attemptLogin(LoginObject(email, password))
    }

    /** The profile of whoever is signed in, opened as the app does: splash, dashboard, profile button. */
    private fun profile(): Screen {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val start = Screen(splash).awaitStarted(DashboardActivity::class.java)
        val dashboard = Screen(Robolectric.buildActivity(DashboardActivity::class.java, start).setup().get())
        dashboard.tap(R.id.coursesFragmentProfileBtn)
        val intent = dashboard.awaitStarted(ProfileActivity::class.java)
        return Screen(Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get())
    }

    /** The account settings, reached from the profile's menu. */
    private fun accountSettings(): Screen {
        val screen = profile()
        screen.tap(R.id.profileFragmentMenuItemAccountSettings)
        // Finding the edit link confirms that the settings page is open before the caller works on
        // it.
        screen.view<TextView>(R.id.accSettingsFragmentTxtEdit)
        return screen
    }

    /** The dialog on top, once it is shown. */
    private fun dialog(): AlertDialog = await("a dialog") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }

    /**
     * The message is read through the shadow, because AlertDialog offers no public getter for it.
     */
    private fun AlertDialog.message() = shadowOf(this).message.toString()

    private fun AlertDialog.confirm() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screen.idle()
    }

    @Test
    fun profileHomeGreetsTheLearnerFromTheDashboard() {
        signIn()
        val profile = profile()
        // The greeting uses the account's name as the backend holds it.
        profile.awaitText("Hi Sample Learner!")
        assertTrue(profile.texts().containsAll(listOf("Account settings", "Subscription", "Support", "FAQs", "About", "Log out")))

        // One tap on each link opens its own page.
        val links = profile.view<TextView>(R.id.profileFragmentTnCLink)
        // The clickable spans are sorted by where they start, so the first is matched with the
        // terms path and the second with the privacy path.
        val spans = (links.text as Spanned).let { text -> text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy(text::getSpanStart) }
        for ((span, path) in spans.zip(listOf(CustomWebviewHelper.TermsAndConditionsPath, CustomWebviewHelper.PrivacyPolicyPath))) {
            // Calling onClick on a span acts as a tap on it. Each span must start the web page
            // whose URL extra ends with its own path.
            span.onClick(links)
            val page = profile.awaitStarted(CustomStaticWebViewActivity::class.java)
            assertTrue(page.getStringExtra(profile.activity.getString(R.string.intent_extra_URL))!!.endsWith(path))
        }
    }

    @Test
    fun editNameAndGrade() {
        signIn()
        val screen = accountSettings()
        assertEquals("Sample Learner", screen.view<TextView>(R.id.accSettingsFragmentTxtStudentName).text.toString())
        assertEquals(email, screen.view<TextView>(R.id.accSettingsFragmentTxtStudentEmail).text.toString())
        // The edit link is tapped twice: once to start editing, then again after typing, which
        // saves.
        screen.tap(R.id.accSettingsFragmentTxtEdit)
        screen.type(R.id.accSettingsFragmentTxtStudentName, "Sara Learner")
        screen.view<Spinner>(R.id.accSettingsFragmentSpinnerGrade).setSelection(6)
        screen.tap(R.id.accSettingsFragmentTxtEdit)
        screen.awaitText("Your profile has been updated.")
        // Spinner position 6 must show as grade 6, both on screen and on the server account, and
        // the session's stored user takes the new name.
        assertEquals("6", screen.view<TextView>(R.id.accSettingsFragmentTxtStudentGrade).text.toString())
        val account = Backend.account(email)!!
        assertEquals("Sara Learner", account.name)
        assertEquals("6", account.grade)
        assertEquals("Sara Learner", sessionController().getUser()?.name)
    }

    @Test
    fun changePasswordRefusesAWrongCurrentOne() {
        signIn()
        val screen = accountSettings()
        screen.tap(R.id.accSettingsFragmentTxtChangePw)
        // fill types all three password fields, and change also taps confirm.
        fun fill(current: String) {
            screen.type(R.id.chPwFragmentEditTextChangePassword, current)
            screen.type(R.id.chPwFragmentEditTextPassword, "NewPass123")
            screen.type(R.id.chPwFragmentEditTextConfirmPassword, "NewPass123")
        }
        fun change(current: String) {
            fill(current)
            screen.tap(R.id.chPwFragmentBtnConfirm)
        }
        // Valid fields enable the button; a new password that then breaks the rules disables it.
        fill("Learner123!")
        assertTrue(screen.view<View>(R.id.chPwFragmentBtnConfirm).isEnabled)
        // NewPassword, which has no digit, leaves the confirm button disabled.
        screen.type(R.id.chPwFragmentEditTextPassword, "NewPassword")
        assertFalse(screen.view<View>(R.id.chPwFragmentBtnConfirm).isEnabled)
        change("Wrong1234")
        screen.awaitText("Current Password is incorrect")
        // Read until it goes: a message sent while another shows waits in a queue that holds it
        // only weakly, so a garbage collection meanwhile can drop it.
        await("the message gone", { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }) {
            // takeIf yields a value only once no shown text still holds the message, since await
            // waits for non-null.
            screen.texts().none { it.contains("Current Password is incorrect") }.takeIf { it }
        }
        // With the right current password the change succeeds, and the settings page with its edit
        // link is shown again.
        change("Learner123!")
        screen.awaitText("Your password has been changed.")
        screen.view<TextView>(R.id.accSettingsFragmentTxtEdit)
        sessionController().logout()
        // After a logout, signing in with the new password must succeed against the backend.
        assertTrue("the new password signs in", signIn("NewPass123") is com.norvofen.arabits.base.network.Success)
    }

    @Test
    fun personalDataIsMailedAndAskedAgainWithinThreeMonths() {
        signIn()
        val screen = accountSettings()
        screen.tap(R.id.accSettingsFragmentTxtDownloadData)
        // The first request asks for confirmation, then reports the mail sent to the account's
        // address.
        dialog().confirm()
        assertEquals("Your data is on its way to $email.", await("sent") { dialog().takeIf { it.message().contains("way") } }.message())
        dialog().confirm()

        // A second request in the same session needs an extra "Send it again?" confirmation before
        // sending, and the backend ends with two personal-data mails.
        screen.tap(R.id.accSettingsFragmentTxtDownloadData)
        dialog().confirm()
        val again = await("second confirmation") { dialog().takeIf { it.message().contains("Send it again?") } }
        again.confirm()
        await("sent again") { dialog().takeIf { it.message().contains("on its way") } }
        assertEquals(2, Backend.mails(email).count { it.subject == "Your personal data" })
    }

    @Test
    fun deleteAccountWithTheMailedCode() {
        signIn()
        val screen = accountSettings()
        screen.tap(R.id.accSettingsFragmentTxtDeleteAccount)
        dialog().findViewById<TextView>(R.id.customDialogPositiveBtn).performClick()
        // Confirming the deletion mails a code. A wrong code then shows the error message.
        await("mailed code") { Backend.emailCode(email) }
        screen.type(R.id.verifyEmailFragmentEditTextCode, "0000")
        screen.tap(R.id.verifyEmailFragmentBtnConfirm)
        screen.view<TextView>(R.id.verifyEmailFragmentEditTextCodeErrorMessage)
        // Resend starts a countdown and sends a second suspend request. The latest mailed code
        // then confirms the deletion.
        screen.tap(R.id.verifyEmailFragmentTxtResend)
        screen.awaitText("Resend in ")
        await("second code") { Backend.requests().count { it.endsWith("/users/suspend/email") }.takeIf { it == 2 } }
        screen.type(R.id.verifyEmailFragmentEditTextCode, Backend.emailCode(email)!!)
        screen.tap(R.id.verifyEmailFragmentBtnConfirm)
        val deleted = await("deleted") { dialog().takeIf { it.message().contains("deleted") } }
        // After the deleted dialog, the app returns to login, the backend has no account and the
        // session has no user.
        deleted.confirm()
        screen.awaitStarted(LoginActivity::class.java)
        assertNull(Backend.account(email))
        assertNull(sessionController().getUser())
    }

    @Test
    fun aGuestIsAskedToSignUpAndDeletesByLoggingOut() {
        runBlocking { sessionController().guestSignUp() }
        val screen = accountSettings()
        // A guest sees the sign-up prompt instead of the password change. The sign-up link and the
        // data download both lead to SignUpActivity.
        assertTrue(screen.texts().contains("Create an account to keep your progress"))
        assertFalse(screen.texts().contains("Change password"))
        screen.tap(R.id.accSettingsFragmentTxtStudentNeedLogin)
        screen.awaitStarted(SignUpActivity::class.java)

        screen.tap(R.id.accSettingsFragmentTxtDownloadData)
        dialog().findViewById<TextView>(R.id.welcomeDialogContinueDownloadDataBTN).performClick()
        screen.awaitStarted(SignUpActivity::class.java)

        // Deleting as a guest logs out on the server through the guest sign-out path, and the
        // session still reports a guest afterwards.
        screen.tap(R.id.accSettingsFragmentTxtDeleteAccount)
        dialog().findViewById<TextView>(R.id.customDialogPositiveBtn).performClick()
        screen.awaitStarted(LoginActivity::class.java)
        assertTrue(Backend.requests().any { it.endsWith("/users/sign-out/guest") })
        assertTrue(sessionController().isGuest())
    }
}
