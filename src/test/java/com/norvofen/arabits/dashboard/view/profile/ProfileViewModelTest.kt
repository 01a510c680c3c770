/*
 * Runs the profile view model against a MockWebServer under Robolectric. Each test enqueues a
 * canned response and calls the view model. It then idles the main looper until a callback or
 * LiveData value appears, and checks the path the server recorded and what the session or view
 * model now holds. The session's Retrofit and the profile service's Retrofit both use this server,
 * which answers in enqueue order, so one response is enqueued before each call.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.os.Looper
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.auth.model.Session
import com.norvofen.arabits.base.auth.model.User
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.network.AuthRepository
import com.norvofen.arabits.base.network.AuthService
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.utils.MoshiUtils
import com.norvofen.arabits.base.utils.kotlinMoshi
import com.norvofen.arabits.dashboard.view.profile.changepassword.ProfileViewModel
import com.norvofen.arabits.dashboard.view.profile.model.ChangePassword
import com.norvofen.arabits.dashboard.view.profile.model.EditProfile
import com.norvofen.arabits.dashboard.view.profile.network.ProfileRepository
import com.norvofen.arabits.dashboard.view.profile.network.ProfileService
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@RunWith(RobolectricTestRunner::class)
class ProfileViewModelTest {
    /**
     * Started here so that server.url can be used by the field initializers below. JUnit builds a
     * new instance per test, so each test gets its own server.
     */
    private val server = MockWebServer().apply { start() }
    private val app = RuntimeEnvironment.getApplication()
    private val session = SessionController(Prefs(app, MoshiUtils()), AuthRepository(
        Retrofit.Builder().baseUrl(server.url("/")).build().create(AuthService::class.java), DetectConnection))
    private val service = Retrofit.Builder().baseUrl(server.url("/"))
        .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
        .addCallAdapterFactory(CoroutineCallAdapterFactory())
        .build().create(ProfileService::class.java)
    private val vm = ProfileViewModel(ProfileRepository(service, session, DetectConnection), app)
    private val user = User("1", "Sara", null, null, "Grade 5", "student", "sara@example.com", "free", "sara", null)

    @After
    fun tearDown() {
        // Stops any running Koin context, so the next test can start one.
        stopKoin()
        server.shutdown()
    }

    /** Lets the main thread run the view model's coroutines until [done] holds. */
    private fun <T> awaitMain(done: () -> T?): T {
        // Runs up to 100 rounds 50 ms apart, about 5 s in all. Each round idles the main looper so
        // work posted to the main thread runs, then returns the first non-null value of done.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            done()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun savedProfileKeepsTheUserWithTheEditedNameAndGrade() {
        session.handleAuth(Session("old", 3600, Session.TokenType.Bearer, "refresh", user))
        // The reply's user has only an id, a key and a different name. The checks below show that
        // the stored user is the caller's user with the edited name and grade, while the tokens
        // come from this reply.
        server.enqueue(MockResponse().setBody(
            """{"access_token": "new", "expires_in": 3600, "token_type": "Bearer", "refresh_token": "refresh2",
               "user": {"id": "1", "key": "sara", "name": "Server name"}}"""))
        val result = LinkedBlockingQueue<EditProfile>()
        // The callback adds only on success, so a failure shows as a timeout in awaitMain.
        vm.editProfile(EditProfile("Sara Ali", "6", session.getRefreshToken()), user) { ok, edited -> if (ok) result.add(edited) }
        awaitMain { result.peek() }

        assertEquals("/arabits-authenticate-irp/authenticate/api/users/edit-profile", server.takeRequest().path)
        assertEquals("new", session.getAccessToken())
        val stored = session.getUser()!!
        assertEquals("Sara Ali", stored.name)
        assertEquals("6", stored.grade)
        assertEquals("the rest of the user is the caller's", "sara@example.com", stored.email)
    }

    @Test
    fun wrongCurrentPasswordIsNamedAndAcceptedChangeIsPosted() {
        // The server answers 457, which the view model reports as an incorrect current password
        // while leaving getChPassword empty.
        server.enqueue(MockResponse().setResponseCode(457))
        vm.changePassword(ChangePassword("old-pass1", "new-pass1", "new-pass1"))
        assertEquals("Current Password is incorrect", awaitMain { vm.error.value }.errorMessage)
        assertEquals(null, vm.getChPassword().value)
        // Password changes go to the auth service path, unlike edit-profile above.
        assertEquals("/arabits-auth-irp/auth/api/users/change-password", server.takeRequest().path)

        server.enqueue(MockResponse().setBody("""{"ok": true}"""))
        vm.changePassword(ChangePassword("old-pass1", "new-pass1", "new-pass1"))
        assertTrue(awaitMain { vm.getChPassword().value }.ok)
    }

    @Test
    fun contactUsRenamesArabicFilesAndReportsFailures() {
        // An Arabic file name, which must not reach the multipart body.
        val file = File(app.filesDir, "ملف.png").apply { writeText("image") }
        server.enqueue(MockResponse().setBody("""{"message": "Thanks"}"""))
        val replies = LinkedBlockingQueue<Pair<Boolean, String>>()
        vm.contactUs("FeedBack", "Hello", "phone", "Version: 1.1.1 - 22", file) { ok, message -> replies.add(ok to message) }
        // poll removes the reply, so the next wait sees only the next call's reply.
        assertEquals(true to "Thanks", awaitMain { replies.poll() })
        val body = server.takeRequest().body.readUtf8()
        // The upload's name becomes a space, digits, a space and the original .png extension.
        assertTrue(Regex("""filename=" \d+ \.png"""").containsMatchIn(body))
        assertFalse(body.contains("ملف"))

        // A name without an extension is sent as the timestamp alone.
        server.enqueue(MockResponse().setBody("""{"message": "Thanks"}"""))
        vm.contactUs("FeedBack", "Hello", "phone", "Version: 1.1.1 - 22", File(app.filesDir, "ملاحظات").apply { writeText("notes") }) { ok, message -> replies.add(ok to message) }
        assertEquals(true to "Thanks", awaitMain { replies.poll() })
        assertTrue(Regex("""filename=" \d+"""").containsMatchIn(server.takeRequest().body.readUtf8()))

        // A 500 reply with no file reports ok as false.
        server.enqueue(MockResponse().setResponseCode(500))
        vm.contactUs("FeedBack", "Hello", "phone", "Version: 1.1.1 - 22", null) { ok, message -> replies.add(ok to message) }
        assertFalse(awaitMain { replies.poll() }.first)
    }
}
