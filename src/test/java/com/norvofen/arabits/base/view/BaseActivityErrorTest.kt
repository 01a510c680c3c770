/*
 * Robolectric tests for how a screen's handleError routes errors. A connection failure shows the
 * visible ErrorFragment, a time-out shows an alert whose positive button closes the screen, and
 * code 479 logs out to a cleared login task. The other tests cover DoneFragment timing and
 * survival across recreation, and a version-check answer that arrives after its screen was closed.
 * post hands an error to the shared LoginActivity and idles the main looper so fragment
 * transactions and dialogs are in place before the asserts.
 */
package com.norvofen.arabits.base.view

import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.norvofen.arabits.R
import com.norvofen.arabits.base.ArabitsBaseApplication
import com.norvofen.arabits.base.auth.model.Session
import com.norvofen.arabits.base.auth.model.User
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.token
import com.norvofen.arabits.login.view.LoginActivity
import com.norvofen.arabits.login.Screen
import java.io.IOException
import java.time.Duration
import java.net.SocketTimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Backend

/** Errors handed to a screen are routed by code: error page, time-out dialog or logout. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ArabitsBaseApplication::class)
class BaseActivityErrorTest {

    @After
    fun stopApp() = stopKoin()

    /**
     * Built lazily, so only tests that touch it create this screen; the last two tests build their
     * own.
     */
    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    private fun post(error: ErrorResult<*>) {
        activity.handleError(error)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun connectionFailureOpensTheErrorPage() {
        // getErrorMessage turns the IOException into the ErrorResult that handleError receives.
        post(DetectConnection.getErrorMessage(IOException("connection reset")))
        assertTrue(activity.supportFragmentManager.fragments.any { it is ErrorFragment && it.isVisible })
    }

    @Test
    fun timeoutAsksAndThenClosesTheScreen() {
        post(DetectConnection.getErrorMessage(SocketTimeoutException()))
        // A time-out must not also open the error page.
        assertFalse(activity.supportFragmentManager.fragments.any { it is ErrorFragment })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.error_title_timeout), shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedTokenRefreshLogsOut() {
        val session = activity.sessionController
        // A session is stored first so the logout has a token, an access token and a user to
        // clear.
        session.handleAuth(
            Session("access", 3600, Session.TokenType.Bearer, "refresh", User("1", "Sara", null, null, null, null, null, "free", "sara", null))
        )
        post(ErrorResult<Nothing>(479, "Need LogOut"))
        assertEquals("", token)
        assertEquals("", session.getAccessToken())
        assertTrue(session.isGuest())
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // CLEAR_TASK makes the login screen replace the whole back stack.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theDoneScreenOutlivesARotationAndGoesBackOnTheAppsClock() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // The 2000 is a display time in ms; 2100 ms of looper time below is enough for the
        // fragment to be removed.
        screen.get().showDoneFragment("Sent", "Thanks", 2000, R.drawable.ic_done, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.get().supportFragmentManager.fragments.any { it is DoneFragment && it.isVisible })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertFalse(screen.get().supportFragmentManager.fragments.any { it is DoneFragment })

        screen.get().showDoneFragment("Sent", "Thanks", 2000, R.drawable.ic_done, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // After recreation the fragment is found by its tag and keeps its title.
        screen.recreate()
        assertEquals("Sent", (screen.get().supportFragmentManager.findFragmentByTag("DoneFragment") as DoneFragment).titleTxt)
    }

    @Test
    fun aVersionAnswerForAClosedScreenShowsNoPrompt() {
        Backend.start()
        // The stub server reports 1.2.0 as both the latest and the minimum version.
        Backend.setVersion(latest = "1.2.0", minimum = "1.2.0")
        // Closed before the main thread runs again, so before any answer can be shown.
        val closed = Robolectric.buildActivity(LoginActivity::class.java).create().start().resume().pause().stop().destroy().get()
        // The check may be cancelled before it goes out; if it went out, its answer has time to come.
        val end = System.currentTimeMillis() + 3000
        // Waits up to 3 s for the version request to appear in the backend log, then gives any
        // answer one more second.
        while (System.currentTimeMillis() < end && Backend.requests().none { it.contains("arabits-version") }) Thread.sleep(20)
        Thread.sleep(1000)
        Screen.idle()
        // Screens of earlier cases may still be checking; only the closed one's prompt counts.
        assertFalse(ShadowDialog.getShownDialogs().any { (it.context as ContextWrapper).baseContext === closed })
    }
}
