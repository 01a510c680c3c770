/*
 * Tests which screen the launcher opens, running against the in-process stub backend that each
 * test starts. landing builds SplashScreenActivity, waits for the activity it starts and checks
 * that the splash finishes. The refresh counter reads the backend's request log, so each test can
 * tell whether a stored session was refreshed. The session controller is looked up from Koin on
 * every use, because Koin is stopped after each test.
 */
package com.norvofen.arabits.base

import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.login.Screen
import com.norvofen.arabits.login.model.LoginObject
import com.norvofen.arabits.login.view.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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

/** J1: the launcher routes by the stored session: valid, none, or expired (refreshed or refused). */
@RunWith(RobolectricTestRunner::class)
class StartUpRoutingTest {
    private val dashboard = DashboardActivity::class.java.name
    private val login = LoginActivity::class.java.name

    @Before
    fun startBackend() {
        Backend.start()
    }

    @After
    fun stopApp() = stopKoin()

    private val session get() = KoinJavaComponent.get(SessionController::class.java)

    /**
     * Counts logged requests whose path ends in the refresh endpoint.
     */
    private fun refreshes() = Backend.requests().count { it.endsWith("/accesstoken/refresh") }

    /** Opens the launcher and waits (at most 15 s) for the screen it starts; the splash closes. */
    private fun landing(): String? {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val next = Screen.await("the screen the splash starts") { shadowOf(splash).nextStartedActivity }
        assertTrue(splash.isFinishing)
        return next.component?.className
    }

    @Test
    fun firstRunAndAStoredSessionOpenTheDashboardWithoutARefresh() {
        // With nothing stored at all, the launcher still opens the dashboard.
        assertEquals(dashboard, landing())
        // A real login stores a session, which the second landing must use as is.
        runBlocking { session.attemptLogin(LoginObject("learner@example.com", "Learner123!")) }
        assertEquals(dashboard, landing())
        assertEquals(0, refreshes())
    }

    @Test
    fun anExpiredSessionIsRefreshedOrEndsOnTheLoginScreen() {
        // With a lifetime of 0, any stored access token is already expired, so landing has to
        // refresh it.
        Backend.setAccessTokenLifetime(0)
        val guest = runBlocking { session.guestSignUp() }.get()!!.user.key
        assertEquals(dashboard, landing())
        // One refresh, accepted.
        assertEquals(1, refreshes())
        // The server has ended the session and refuses the stored guest sign-in.
        Backend.expireSession(guest)
        Backend.lockAccount(guest)
        // The refresh is tried again, refused, and the launcher falls back to the login screen.
        assertEquals(login, landing())
        assertEquals(2, refreshes())
    }

    @Test
    fun aSplashClosedBeforeItRoutesStartsNoScreen() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        // The splash is destroyed right after setup, before its routing can run.
        splash.pause().stop().destroy()
        // Longer than the session check and the splash's one second.
        Thread.sleep(3000)
        // Runs whatever the destroyed splash might still have posted before the check.
        Screen.idle()
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }
}
