package com.norvofen.arabits.base.auth

import com.norvofen.arabits.base.auth.model.Session
import com.norvofen.arabits.base.auth.model.User
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.network.AuthRepository
import com.norvofen.arabits.base.network.AuthService
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.token
import com.norvofen.arabits.base.utils.MoshiUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class SessionControllerTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication(), MoshiUtils())
    private val authRepository = AuthRepository(
        Retrofit.Builder().baseUrl("https://api.learning-app.example/").build().create(AuthService::class.java),
        DetectConnection
    )

    private fun controller() = SessionController(prefs, authRepository)

    private fun session(tier: String, expiresIn: Long = 3600) = Session(
        "access-$tier", expiresIn, Session.TokenType.Bearer, "refresh-$tier",
        User("1", "Sara", null, null, "5", "student", "sara@example.com", tier, "sara", null)
    )

    @Test
    fun storedSessionIsUsedUntilLogout() = runBlocking {
        assertEquals("no stored session and no refresh token", 505, controller().checkSessionValidityAsync())

        assertTrue(controller().handleAuth(session("free")))
        token = ""
        val restarted = controller()
        assertEquals("a valid stored session needs no refresh", 205, restarted.checkSessionValidityAsync())
        assertEquals("access-free", restarted.getAccessToken())
        assertEquals("the stored token is handed to the network layer", "access-free", token)
        assertEquals("Sara", restarted.getUser()?.name)

        restarted.logout()
        assertEquals("", token)
        assertTrue(restarted.IsGuest())
        assertEquals(505, controller().checkSessionValidityAsync())
    }

    @Test
    fun sessionWithoutTokensIsNotStored() {
        controller().handleAuth(session("free"))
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
        controller.setIsExpieredSubscribe(false)
        assertFalse(controller().isExpiredSubscription())
    }
}
