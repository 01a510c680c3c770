/*
 * Backend stand-in (not the real backend): accounts, passwords, tokens and the codes sent by email,
 * with the auth endpoints the app calls (sign-in, guest, refresh, email code, username check,
 * sign-up / set-login, forgotten password). Passwords are kept as salted PBKDF2 hashes; seed accounts
 * come from data/accounts.json. An account also holds its progress, subscriptions and energy.
 */
package stubs.backend

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** What a learner has done in one topic. */
internal class TopicProgress(var status: Int, var completedBits: Int, var bitInProgress: Boolean = false)

internal class Account(val id: String, var key: String, var email: String?, var name: String?, var grade: String?) {
    var passwordHash = ""
    var failedSignIns = 0
    var locked = false
    val progress = HashMap<String, TopicProgress>()
    /** Bought in the store, redeemed with an access code or set by a test (Store). */
    val subscriptions = ArrayList<SubscriptionRecord>()
    /** Energy left (null: full) and when it was last refilled (EnergyMeter). */
    var energyLeft: Int? = null
    var energySince = 0L

    /** inactive, active, cancelled or expired: the best of the account's subscriptions now. */
    val subscription get() = Store.status(subscriptions)

    val isGuest get() = email == null
    val tier get() = when {
        subscription == "active" || subscription == "cancelled" -> "paid"
        isGuest -> "guest"
        else -> "free"
    }
}

internal class Token(val value: String, val account: Account, var expiresAt: Long)

internal class Accounts {
    val all = ArrayList<Account>()
    val accessTokens = HashMap<String, Token>()
    val refreshTokens = HashMap<String, Token>()
    /** The last code sent to each address (lower case), kept until it is used. */
    val codes = HashMap<String, String>()
    var accessLifetimeSeconds = 3600L
    private val random = SecureRandom()
    private var nextId = 1

    fun find(username: String?): Account? {
        val name = username?.trim()?.lowercase() ?: return null
        return all.firstOrNull { it.email == name || (it.isGuest && it.key.lowercase() == name) }
    }

    fun create(email: String?, password: String, name: String? = null, grade: String? = null): Account {
        val id = "u%04d".format(nextId++)
        val key = if (email == null) "guest-" + randomHex(8) else id
        return Account(id, key, email?.lowercase(), name, grade).also {
            it.passwordHash = hash(password)
            all += it
        }
    }

    fun authenticate(call: Call) {
        val token = accessTokens[call.bearer() ?: ""]
        if (token == null || token.expiresAt <= System.currentTimeMillis()) throw Refusal(401, "Unauthorized")
        call.account = token.account
    }

    fun expireTokens(account: Account, refreshToo: Boolean) {
        val tokens = if (refreshToo) accessTokens.values + refreshTokens.values else accessTokens.values
        tokens.filter { it.account === account }.forEach { it.expiresAt = 0 }
    }

    fun routes() = listOf(
        Route("POST", "arabits-auth-irp/auth/api/users/sign-in", false, ::signIn),
        Route("POST", "arabits-auth-irp/auth/api/users/guest", false) { session(create(null, it.field("password"))) },
        Route("POST", "arabits-auth-irp/auth/api/users", false, ::signUp),
        Route("POST", "arabits-auth-irp/auth/api/users/accesstoken/refresh", false, ::refresh),
        Route("GET", "arabits-auth-irp/auth/api/users/validateusername/{username}", false) {
            mapOf("available" to (find(it.params.getValue("username")) == null))
        },
        Route("POST", "arabits-auth-irp/auth/users/code/send", false, ::sendSignUpCode),
        Route("POST", "arabits-auth-irp/auth/users/code/verify", false) {
            checkCode(it.field("username"), it.field("verification_code"))
            mapOf("message" to "Code verified")
        },
        Route("POST", "arabits-auth-irp/auth/users/forget", false, ::forgotPassword),
        Route("POST", "arabits-auth-irp/auth/api/users/reset-password", false, ::resetPassword),
        Route("POST", "arabits-authenticate-irp/authenticate/api/users/set-login", true, ::setLogin),
        Route("POST", "arabits-authenticate-irp/authenticate/api/users/sign-out/guest", true, ::signOutGuest)
    )

    private fun signIn(call: Call): Any {
        val account = find(call.field("username")) ?: throw Refusal(401, "Wrong email or password")
        if (account.locked) throw Refusal(456, "Account locked")
        if (!matches(call.field("password"), account.passwordHash)) {
            account.failedSignIns++
            if (account.failedSignIns >= LOCK_AFTER) account.locked = true
            throw Refusal(401, "Wrong email or password")
        }
        account.failedSignIns = 0
        return session(account)
    }

    private fun signUp(call: Call): Any {
        val email = call.field("username")
        if (find(email) != null) throw Refusal(409, "Email already registered")
        return session(create(email, call.field("password"), call.optional("name"), call.optional("school_grade")))
    }

    private fun refresh(call: Call): Any {
        if (call.field("grant_type") != "refresh_token") throw Refusal(400, "Unsupported grant type")
        val token = refreshTokens[call.field("refresh_token")]
        if (token == null || token.expiresAt <= System.currentTimeMillis()) throw Refusal(401, "Invalid refresh token")
        return session(token.account, token)
    }

    private fun sendSignUpCode(call: Call): Any {
        val email = call.field("username")
        if (find(email)?.isGuest == false) throw Refusal(409, "Email already registered")
        sendCode(email)
        return mapOf("message" to "A verification code was sent to $email")
    }

    private fun forgotPassword(call: Call): Any {
        val email = call.field("username")
        if (find(email)?.isGuest != false) throw Refusal(404, "No account with this email")
        sendCode(email)
        return mapOf("message" to "A verification code was sent to $email")
    }

    private fun resetPassword(call: Call): Any {
        val account = find(call.field("username"))?.takeIf { !it.isGuest } ?: throw Refusal(404, "No account with this email")
        val password = call.field("password")
        useCode(account.email!!, call.field("verification_code"))
        account.passwordHash = hash(password)
        account.locked = false
        account.failedSignIns = 0
        return mapOf("ok" to true)
    }

    /** Registers the signed-in (guest) account under the verified email. */
    private fun setLogin(call: Call): Any {
        val account = call.user()
        val email = call.field("username").lowercase()
        val password = call.field("password")
        find(email)?.let { if (it !== account) throw Refusal(409, "Email already registered") }
        useCode(email, call.field("verification_code"))
        account.email = email
        account.key = account.id
        account.passwordHash = hash(password)
        call.optional("name")?.let { account.name = it }
        call.optional("school_grade")?.let { account.grade = it }
        return session(account) + mapOf("id_token" to account.id, "scope" to role(account))
    }

    private fun signOutGuest(call: Call): Any {
        val account = call.user()
        if (!account.isGuest) throw Refusal(400, "Not a guest account")
        expireTokens(account, refreshToo = true)
        all.remove(account)
        return emptyMap<String, Any>()
    }

    fun sendCode(email: String) {
        codes[email.lowercase()] = (1000 + random.nextInt(9000)).toString()
    }

    private fun checkCode(email: String, code: String) {
        if (codes[email.lowercase()] != code) throw Refusal(400, "Invalid verification code")
    }

    fun useCode(email: String, code: String) {
        checkCode(email, code)
        codes.remove(email.lowercase())
    }

    /** A new access token; a refresh keeps its refresh token, a sign-in gets a new one. */
    fun session(account: Account, refresh: Token? = null): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val access = Token(randomHex(24), account, now + TimeUnit.SECONDS.toMillis(accessLifetimeSeconds))
        accessTokens[access.value] = access
        val refreshToken = refresh ?: Token(randomHex(32), account, now + TimeUnit.DAYS.toMillis(30))
        refreshTokens[refreshToken.value] = refreshToken
        return mapOf(
            "access_token" to access.value,
            "expires_in" to accessLifetimeSeconds,
            "token_type" to "Bearer",
            "refresh_token" to refreshToken.value,
            "user" to user(account)
        )
    }

    private fun user(account: Account) = mapOf(
        "id" to account.id,
        "name" to account.name,
        "avatar" to "/images/avatar.png",
        "grade" to account.grade,
        "role" to role(account),
        "email" to account.email,
        "tier" to account.tier,
        "key" to account.key,
        "disabledFeatures" to emptyList<String>()
    )

    private fun role(account: Account) = if (account.isGuest) "guest" else "student"

    private fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    fun hash(password: String): String {
        val salt = ByteArray(16).also { random.nextBytes(it) }
        return Base64.getEncoder().encodeToString(salt) + ":" + pbkdf2(password, salt)
    }

    fun matches(password: String, stored: String): Boolean {
        val (salt, hash) = stored.split(':')
        return pbkdf2(password, Base64.getDecoder().decode(salt)) == hash
    }

    private fun pbkdf2(password: String, salt: ByteArray): String {
        val spec = PBEKeySpec(password.toCharArray(), salt, 1000, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Base64.getEncoder().encodeToString(key)
    }

    companion object {
        /** Wrong passwords in a row after which the account is locked until a password reset. */
        const val LOCK_AFTER = 5
    }
}
