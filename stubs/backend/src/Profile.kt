/*
 * Backend stand-in (not the real backend): the profile endpoints. Edit name and grade, change the
 * password (457 on a wrong current password), mail the personal data (at most once in three
 * months unless confirmed), delete the account after a code mailed to its address, and take
 * contact messages. Mails go to an outbox and contact messages to an inbox that tests can read.
 */
package stubs.backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal class Profile(private val accounts: Accounts, private val bits: Bits) {
    /** A mail the backend sent. */
    class Mail(val to: String, val subject: String, val body: String)

    /** A message sent through contact us. */
    class ContactMessage(
        val from: String, val subject: String, val message: String, val deviceName: String?, val appVersion: String?,
        val fileName: String?, val fileSize: Int
    )

    val outbox = ArrayList<Mail>()
    val inbox = ArrayList<ContactMessage>()
    private val personalDataSent = HashMap<Account, Long>()

    fun routes() = listOf(
        Route("POST", "arabits-authenticate-irp/authenticate/api/users/edit-profile", true) { call ->
            val account = call.user()
            val refresh = accounts.refreshTokens[call.field("refresh_token")]
                ?.takeIf { it.account === account && it.expiresAt > System.currentTimeMillis() }
                ?: throw Refusal(400, "Invalid refresh token")
            account.name = call.field("name")
            account.grade = call.optional("grade")
            accounts.session(account, refresh)
        },
        Route("POST", "arabits-auth-irp/auth/api/users/change-password", true) { call ->
            val account = registered(call)
            val password = call.field("newPassword")
            if (!accounts.matches(call.field("oldPassword"), account.passwordHash)) throw Refusal(457, "Current password is incorrect")
            if (call.field("confirmPassword") != password) throw Refusal(400, "The passwords differ")
            account.passwordHash = accounts.hash(password)
            mapOf("ok" to true)
        },
        Route("POST", "dashboard/me/sendUserDataToEmail", true) { call ->
            val account = registered(call)
            val now = System.currentTimeMillis()
            val last = personalDataSent[account]
            if (last != null && now - last < TimeUnit.DAYS.toMillis(90) && call.body["confirm"] != true) {
                mapOf("sent" to false, "message" to "Your data was mailed to ${account.email} on ${day(last)}. Send it again?")
            } else {
                outbox += Mail(account.email!!, "Your personal data", Json.write(personalData(account)))
                personalDataSent[account] = now
                mapOf("sent" to true, "message" to "Your data is on its way to ${account.email}.")
            }
        },
        Route("POST", "arabits-authenticate-irp/authenticate/api/users/suspend/email", true) { call ->
            val account = registered(call)
            accounts.sendCode(account.email!!)
            mapOf("sent" to true, "message" to "A verification code was sent to ${account.email}")
        },
        Route("POST", "arabits-authenticate-irp/authenticate/api/users/suspend", true) { call ->
            val account = registered(call)
            if (!call.field("username").equals(account.email, ignoreCase = true)) throw Refusal(400, "Not this account's email")
            accounts.useCode(account.email!!, call.field("verification_code"))
            accounts.expireTokens(account, refreshToo = true)
            accounts.all.remove(account)
            outbox += Mail(account.email!!, "Your account was deleted", "Your account and its progress were deleted.")
            mapOf("sent" to true, "message" to "Your account has been deleted")
        },
        Route("POST", "dashboard/me/contactUs", true) { call ->
            val account = call.user()
            val parts = call.parts
            val subject = parts["subject"]?.text?.trim().orEmpty()
            if (subject !in SUBJECTS) throw Refusal(400, "Unknown subject")
            val message = parts["message"]?.text?.trim().orEmpty().ifEmpty { throw Refusal(400, "Empty message") }
            val file = parts["file"]
            inbox += ContactMessage(account.email ?: account.key, subject, message, parts["deviceName"]?.text,
                parts["appVersion"]?.text, file?.fileName, file?.bytes?.size ?: 0)
            val reply = account.email?.let { "at $it" } ?: "in the app"
            mapOf("message" to "Thank you. We received your message (#${inbox.size}) and will answer $reply.")
        }
    )

    private fun registered(call: Call) = call.user().takeIf { !it.isGuest } ?: throw Refusal(400, "Sign up first")

    private fun personalData(account: Account) = mapOf(
        "name" to account.name, "email" to account.email, "grade" to account.grade, "tier" to account.tier,
        "subscriptions" to account.subscriptions.map { mapOf("name" to it.name, "status" to it.effective(), "endDate" to day(it.endDate)) },
        "progress" to account.progress.mapValues { (topic, p) ->
            val result = bits.result(account, topic)
            mapOf("status" to p.status, "completedBits" to p.completedBits, "score" to result?.score, "total" to result?.total)
        }
    )

    private fun day(time: Long) = SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(time))

    companion object {
        val SUBJECTS = setOf("General Query", "FeedBack", "Technical Issue")
    }
}
