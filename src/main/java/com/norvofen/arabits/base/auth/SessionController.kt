/*
 * Keeps the current auth session in memory, mirrored to Prefs, and wraps AuthRepository calls for
 * login, guest signup, signup and token refresh. Each successful repository result goes through
 * handleAuth, which computes expiry, flags a lost paid tier, stores the session and reports
 * whether it is valid. checkSessionValidityAsync is the entry point for callers that need a usable
 * token: a valid session returns TOKEN_VALID, otherwise refreshToken runs, and if the refresh
 * fails trySilentLogin retries with stored guest credentials. logout clears the in-memory session,
 * the shared token and the stored session, and marks the user as a guest.
 */
package com.norvofen.arabits.base.auth

import android.text.format.DateUtils
import com.norvofen.arabits.base.auth.model.Session
import com.norvofen.arabits.base.auth.model.User
import com.norvofen.arabits.base.auth.model.UserStory
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.network.AuthRepository
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.base.network.TokenCodes
import com.norvofen.arabits.base.network.token
import com.norvofen.arabits.base.utils.Random
import com.norvofen.arabits.base.utils.log
import com.norvofen.arabits.login.model.GuestObject
import com.norvofen.arabits.login.model.LoginObject
import com.norvofen.arabits.signup.model.SignUpObject

class SessionController internal constructor(private val prefs: Prefs, internal val authRepo: AuthRepository) {
    /**
     * Loaded once at construction; the getters and isSessionValid read this copy, and handleAuth
     * and logout keep Prefs in step with it.
     */
    private var session: Session? = prefs.session
    var userStory: UserStory? = prefs.userStory
    fun isExpiredSubscription() = prefs.isExpiredSubscription()

    suspend fun attemptLogin(loginObject: LoginObject, isGuest: Boolean = false): Result<Session> {
        return authRepo.attemptLogin(loginObject).also {
            if (it is Success) {
                // Only a non-guest login wipes the stored guest credentials; trySilentLogin passes
                // true so a guest re-login keeps the credentials it just used.
                if(isGuest == false) prefs.clearGuestUserCredential()
                handleAuth(it.data)
            }
        }
    }

    suspend fun guestSignUp(): Result<Session> {
        val guestObject = GuestObject(Random().randomString)
        return authRepo.signupGuest(guestObject).also {
            if (it is Success) {
                handleAuth(it.data)
                // The username comes from the returned user's key and the password from the
                // locally generated GuestObject; together they let trySilentLogin log back in
                // later. The !! throws if the session carries no user.
                prefs.setGuestUserName(it.data.user!!.key)
                guestObject.password?.let { password -> prefs.setGuestPassword(password) }
            }
        }
    }

    /**
     * Returns TOKEN_VALID when the guest login succeeds, REFRESH_LOGOUT after a failed guest login
     * (also marking the user as guest), and REFRESH_ERROR when no guest username is stored.
     */
    internal suspend fun trySilentLogin(): Int {
        if (prefs.getGuestUserName().isNotEmpty()) {
            val loginObject = LoginObject(prefs.getGuestUserName(), prefs.getGuestPassword())
            return when (attemptLogin(loginObject, true)) {
                is Success -> {
                    TokenCodes.TOKEN_VALID
                }
                else -> {
                    setGuest(true)
                    TokenCodes.REFRESH_LOGOUT
                }
            }
        }
        return TokenCodes.REFRESH_ERROR

    }

    /**
     * The defaults read the session at call time, so a bare call refreshes the stored session; a
     * missing token or user returns REFRESH_ERROR before any network call.
     */
    suspend fun refreshToken(
        refreshToken: String? = session?.refreshToken,
        user: User? = session?.user
    ): Int {
        if(refreshToken == null) {
            log("No refresh token found")
            return TokenCodes.REFRESH_ERROR
        }
        if(user == null) {
            log("No user information found")
            return TokenCodes.REFRESH_ERROR
        }
        log("Check Old session refresh ${session?.refreshToken != null} Access token   ${session?.accessToken != null}")
        log("Attempting session refresh")
        return authRepo.refreshToken(refreshToken).let {
            if (it is Success) {
                handleAuth(it.data); TokenCodes.TOKEN_VALID
            } else {
                // A failed refresh falls back to the guest login, so the result can be any code
                // trySilentLogin returns.
                trySilentLogin()
            }
        }
    }

    suspend fun signUp(signUpObject: SignUpObject): Result<Session> {
        log("Attempting signup for ${signUpObject.name}")
        return authRepo.signUp(signUpObject).also {
            if (it is Success) {
                handleAuth(it.data)
            }
        }
    }

    suspend fun checkSessionValidityAsync(): Int =
        if (isSessionValid()) TokenCodes.TOKEN_VALID
        else refreshToken()

    /**
     * Without tokens nothing is changed and false is returned; otherwise the result is the new
     * session's validity after saving.
     */
    fun handleAuth(response: Session): Boolean {
        return if (response.hasTokens()) {
            log("Check saved  new token response session refresh ${response.refreshToken != null} Access token   ${response.accessToken != null}")
            response.calculateExpiry()
            // For example, if the old user's tier is "paid" and the new one is "free", the expired
            // flag is set; getUser must run before session is replaced, or it would read the new
            // user.
            if (response.user?.tier != "paid") {
                // Check if old session is paid and new is not, that mean the subscription is expired.
                val oldUser = getUser()
                if(oldUser?.tier == "paid")
                    prefs.setExpiredSubscription(true)
            }
            session = response

            saveSession()
            log("Check saved  new session refresh ${prefs.session?.refreshToken != null} Access token   ${prefs.session?.accessToken != null}")

            isSessionValid()
        } else {
            false
        }
    }

    private fun saveSession() {
        logSaving()
        prefs.session = session
    }

    fun getUser(): User? {
        return session?.user
    }

    fun isGuest(): Boolean {
        return prefs.getIsGuest()
    }

    fun setGuest(isGuest: Boolean) {
        prefs.setIsGuest(isGuest)
    }

    fun clearGuestUserCredential() {
        prefs.clearGuestUserCredential()
    }

    private fun isSessionValid() : Boolean {
        logValidity()

        return session?.isValid() == true
    }

    /**
     * Returns an empty string rather than null when no session exists.
     */
    fun getAccessToken(): String = session?.accessToken ?: ""
    fun getRefreshToken(): String = session?.refreshToken ?: ""

    private fun logSaving() {
        log("Saving session, ${session?.user?.key}'s session expires ${DateUtils.getRelativeTimeSpanString(session?.expiryTime ?: 0L)}")
    }

    private fun logValidity() {
        val expiryTime = session?.expiryTime ?: 0L
        val userName = session?.user?.key
        when {
            session?.isValid() == true ->
                log("Session Valid, $userName's session expires ${DateUtils.getRelativeTimeSpanString(expiryTime)}")
            // A known user with a nonzero expiry means an expired session; anything else is logged
            // as no session.
            userName != null && expiryTime > 0L -> log("Session invalid, $userName's session expired ${DateUtils.getRelativeTimeSpanString(expiryTime)}")
            else -> log("No session found")
        }
    }

    private fun log(message: String) = log(javaClass.simpleName, message)

    fun logout() {
        session = null
        // Also clears the shared token from the network package, not just this session.
        token = ""
        prefs.clearSession()
        prefs.setIsGuest(true)
    }

    fun setIsSubscribe(isSubscribe: Boolean) {
        prefs.setIsSubscribe(isSubscribe)
    }
    fun isSubscribe(): Boolean {
        return prefs.isSubscribe()
    }
    /**
     * Writes the same flag that handleAuth sets when a paid tier is lost.
     */
    fun setIsExpieredSubscribe(isSubscribeExpired: Boolean) {
        prefs.setExpiredSubscription(isSubscribeExpired)
    }
}
