/*
 * Builds SessionController straight from its two Koin dependencies, several times per test, so
 * that each new controller acts like the app after a restart reading what the last one stored. The
 * tests check the codes returned by checkSessionValidityAsync (505 with nothing stored, 205 for a
 * valid stored session), that the global network token follows the stored access token, that
 * sessions without tokens are refused, and that dropping from the paid tier flags an expired
 * subscription that persists.
 */
package com.norvofen.arabits.base.auth

import com.norvofen.arabits.base.auth.model.Session
import com.norvofen.arabits.base.auth.model.User
import com.norvofen.arabits.base.network.token
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionControllerTest {
    @After
    fun stopApp() = stopKoin()

    /** A controller as the app builds it at start, reading what the previous one stored. */
    private fun controller() = SessionController(KoinContextHandler.get().get(), KoinContextHandler.get().get())

    /**
     * Tokens and user tier are named after the tier string, for example "access-free" and
     * "refresh-free".
     */
    private fun session(tier: String, expiresIn: Long = 3600) = Session(
        "access-$tier", expiresIn, Session.TokenType.Bearer, "refresh-$tier",
        User("1", "Sara", null, null, "5", "student", "sara@example.com", tier, "sara", null)
    )

    @Test
    fun storedSessionIsUsedUntilLogout() = runBlocking {
        assertEquals("no stored session and no refresh token", 505, controller().checkSessionValidityAsync())

        assertTrue(controller().handleAuth(session("free")))
        // The global token is cleared so the checks below prove the restarted controller put it
        // back.
        token = ""
        val restarted = controller()
        assertEquals("a valid stored session needs no refresh", 205, restarted.checkSessionValidityAsync())
        assertEquals("access-free", restarted.getAccessToken())
        assertEquals("the stored token is handed to the network layer", "access-free", token)
        assertEquals("Sara", restarted.getUser()?.name)

        // Logout clears the global token, leaves a guest, and leaves nothing for the next
        // controller, which again gets 505.
        restarted.logout()
        assertEquals("", token)
        assertTrue(restarted.isGuest())
        assertEquals(505, controller().checkSessionValidityAsync())
    }

    @Test
    fun sessionWithoutTokensIsNotStored() {
        controller().handleAuth(session("free"))
        // The empty access token makes handleAuth return false and keep the earlier free session.
        assertFalse(controller().handleAuth(session("paid").copy(accessToken = "")))
        assertEquals("access-free", controller().getAccessToken())
    }

    @Test
    fun losingThePaidTierMarksTheSubscriptionExpired() {
        val controller = controller()
        controller.handleAuth(session("paid"))
        assertFalse(controller.isExpiredSubscription())
        controller.handleAuth(session("free"))
        assertTrue(controller.isExpiredSubscription())
        // The cleared flag is stored, since a fresh controller reads it as false.
        controller.setIsExpieredSubscribe(false)
        assertFalse(controller().isExpiredSubscription())
    }
}
