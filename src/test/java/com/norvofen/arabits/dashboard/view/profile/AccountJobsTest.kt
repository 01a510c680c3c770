/*
 * Exercises the account jobs reached from the profile under Robolectric. Each test signs in
 * through the session controller from Koin, opens ProfileActivity and works it through Screen
 * helpers. Access codes are typed and submitted with the Done editor action. A success is read
 * from the message of the CongratsViewActivity that the screen starts, and a failure from the text
 * shown. The contact-us test attaches a file through two small content providers declared here,
 * and the backend's recorded requests, accounts and messages confirm what reached the server.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.network.AuthImageLoader
import com.norvofen.arabits.dashboard.model.SubscriptionStatus
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.dashboard.view.profile.adapters.PaymentInfoActiveViewHolder
import com.norvofen.arabits.login.Screen
import com.norvofen.arabits.login.model.LoginObject
import com.norvofen.arabits.login.view.LoginActivity
import com.norvofen.arabits.signup.view.CongratsViewActivity
import com.norvofen.arabits.signup.view.SignUpActivity
import com.norvofen.arabits.subscription.model.SubscriptionDetail
import com.squareup.picasso.Picasso
import java.io.File
import java.time.Duration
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.Backend

/** The account jobs of the profile: access codes (J15), contact us, purchase info, about, help pages and log out. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * A getter, so each use asks Koin again and reaches the controller of the current test's
     * context.
     */
    private val session get() = KoinJavaComponent.get(SessionController::class.java)

    @Before
    fun startBackend() {
        Backend.start()
        Screen.forgetMessages()
    }

    @After
    fun stopApp() = stopKoin()

    /**
     * runBlocking waits for the login to finish before the caller opens any screen.
     */
    private fun signIn(email: String, password: String) =
        runBlocking { session.attemptLogin(LoginObject(email, password)) }

    /**
     * Builds ProfileActivity without intent extras and wraps it for the Screen helpers.
     */
    private fun profile() = Screen(Robolectric.buildActivity(ProfileActivity::class.java).setup().get())

    /** The purchase info of the subscriber, whose one subscription is in this state. */
    private fun purchaseInfo(status: String): Screen {
        // The state is set before signing in, so the session and the screen both see it.
        Backend.setSubscription("subscriber@example.com", status)
        signIn("subscriber@example.com", "Subscriber123!")
        return profile().apply { tap(R.id.profileFragmentMenuItemSubscription) }
    }

    /**
     * Sending IME_ACTION_DONE submits the code as the keyboard's Done key would, so no button is
     * tapped.
     */
    private fun Screen.accessCode(id: Int, code: String) = view<EditText>(id).run {
        setText(code)
        onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * The text that awaitText returns is compared with each TextView's text to find the view to
     * click.
     */
    private fun Screen.tapText(text: String) =
        Screen.click(awaitText(text).let { shown -> Screen.all(activity.window.decorView).first { (it as? TextView)?.text == shown } })

    /**
     * Waits for the screen to start CongratsViewActivity, builds it from that intent and returns
     * its message, where the redeemed period shows.
     */
    private fun congrats(from: Screen): String {
        val started = from.awaitStarted(CongratsViewActivity::class.java)
        val congrats = Robolectric.buildActivity(CongratsViewActivity::class.java, started).setup().get()
        return congrats.findViewById<TextView>(R.id.congratsActivityTxtMsgCongrats).text.toString()
    }

    @Test
    fun redeemAnAccessCodeFromTheEnergyBar() {
        Backend.addAccessCode("ARABITS-YEAR-01", "1 year", 365, 1)
        signIn("learner@example.com", "Learner123!")
        // The course images load through the Picasso that the splash screen installs.
        runCatching { Picasso.setSingletonInstance(KoinJavaComponent.get(AuthImageLoader::class.java).getPicasso()) }
        val dashboard = Screen(Robolectric.buildActivity(DashboardActivity::class.java).setup().get())
        dashboard.tapText("Arabic Basics")
        // The learner taps the bar once the lessons have come in (their entry animation runs on the clock).
        Screen.await("the lessons screen") {
            // Each pass advances the clock by 50 ms. takeIf turns a not-yet-resumed fragment into
            // null so the waiting goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            (dashboard.activity as DashboardActivity).supportFragmentManager.fragments.singleOrNull()?.isResumed?.takeIf { it }
        }
        // Tapping the bar opens the refill dialog, which has its own access code field.
        dashboard.tap(R.id.energyBar)
        val dialog = Screen.await("the refill dialog") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        dialog.findViewById<EditText>(R.id.timeToRefillDialogAccessCodeEv).run {
            setText("ARABITS-YEAR-01")
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        assertEquals("You now have unlimited bits for  1 year", congrats(dashboard))
        assertEquals("active", Backend.subscription("learner@example.com"))
        // Besides the backend subscription, the session's stored user must now carry the paid
        // tier.
        assertEquals("the refreshed session carries the paid tier", "paid", session.getUser()?.tier)
    }

    @Test
    fun aCodeRedeemsOnceAndAGuestSignsUpToRedeemIt() {
        Backend.addAccessCode("SCHOOL-TERM", "3 months", 90, 30)
        signIn("learner@example.com", "Learner123!")
        val learner = profile()
        learner.tap(R.id.profileFragmentMenuItemSubscription)
        learner.accessCode(R.id.purchaseFragmentAccessCodeEv, "SCHOOL-TERM")
        // The first redeem from an account succeeds. Repeating the code shows the already-used
        // message, and an unknown code shows the invalid message.
        assertTrue(congrats(learner).endsWith("3 months"))
        learner.accessCode(R.id.purchaseFragmentAccessCodeEv, "SCHOOL-TERM")
        learner.awaitText("This code has already been used.")
        learner.accessCode(R.id.purchaseFragmentAccessCodeEv, "NO-SUCH-CODE")
        learner.awaitText("This code is not valid.")

        // A guest session replaces the learner's. The guest's code is not redeemed but passed to
        // SignUpActivity as the RedeemCode extra.
        runBlocking { session.guestSignUp() }
        val guest = profile()
        guest.tap(R.id.profileFragmentMenuItemSubscription)
        guest.accessCode(R.id.purchaseFragmentAccessCodeEv, "SCHOOL-TERM")
        assertEquals("SCHOOL-TERM", guest.awaitStarted(SignUpActivity::class.java).getStringExtra("RedeemCode"))
        // Only one request ending in the redeem path is recorded over the whole test, so the
        // guest's entry sent none.
        assertEquals("nothing is redeemed before sign-up", 1, Backend.requests().count { it.endsWith("accessCode/redeem") })
    }

    @Test
    fun aRedeemedCodeIsReportedWhenTheSessionCannotBeRefreshed() {
        Backend.addAccessCode("SCHOOL-TERM", "3 months", 90, 30)
        signIn("learner@example.com", "Learner123!")
        // The server no longer knows the stored refresh token, so the refresh after the redeem fails.
        session.handleAuth(KoinJavaComponent.get(Prefs::class.java).session!!.copy(refreshToken = "revoked"))
        val learner = profile()
        learner.tap(R.id.profileFragmentMenuItemSubscription)
        learner.accessCode(R.id.purchaseFragmentAccessCodeEv, "SCHOOL-TERM")
        // The congrats message and the backend subscription still show the redeem, even though the
        // session refresh after it fails.
        assertTrue(congrats(learner).endsWith("3 months"))
        assertEquals("active", Backend.subscription("learner@example.com"))
    }

    @Test
    fun purchaseInfoListsTheSubscriptions() {
        // With an active subscription, the paid row and a renew date show and the subscribe button
        // is not shown.
        val screen = purchaseInfo("active")
        screen.awaitText("Paid: ")
        assertTrue(screen.texts().any { it.startsWith("Renews: ") })
        assertFalse("no subscribe prompt", screen.activity.findViewById<View>(R.id.purchaseFragmentSubscribeBTN).isShown)
    }

    @Test
    fun anExpiredSubscriptionIsListedApartWithTheOfferToSubscribe() {
        // With an expired subscription, the Expired row shows, view must find the subscribe
        // button, and no renew date is listed.
        val screen = purchaseInfo("expired")
        screen.awaitText("Expired: ")
        screen.view<View>(R.id.purchaseFragmentSubscribeBTN)
        assertFalse(screen.texts().any { it.startsWith("Renews: ") })
    }

    @Test
    fun aRecycledPurchaseRowShowsOnlyItsOwnDates() {
        val row = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
            .inflate(R.layout.item_purchase_info_active, null)
        fun subscription(status: SubscriptionStatus, renewed: Long?) =
            SubscriptionDetail("s1", "Monthly", "c1", "o1", 1600000000000, 1700000000000, renewed, null, status, "9.99", "android", null)
        // An active subscription with a renew date is bound first, then an expired one without a
        // renew date. The second date field must not keep the first binding's auto-renew text.
        PaymentInfoActiveViewHolder(row).apply {
            bind(subscription(SubscriptionStatus.Active, 1650000000000))
            bind(subscription(SubscriptionStatus.Expired, null))
        }
        assertFalse(row.findViewById<TextView>(R.id.purchaseInfoItemSubTextViewDate2).text.startsWith("Auto-renewed"))
    }

    @Test
    fun contactUsSendsTheMessageWithAFile() {
        signIn("learner@example.com", "Learner123!")
        val screen = profile()
        screen.tap(R.id.profileFragmentMenuItemSupport)
        screen.tap(R.id.fragmentContactUsSubjectTV)
        // Waits until the subject sheet fragment has a view before clicking the feedback subject
        // on it.
        val sheet = Screen.await("the subject sheet") {
            (screen.activity as ProfileActivity).supportFragmentManager.fragments.filterIsInstance<ContactUsBottomSheet>().firstOrNull()?.view
        }
        sheet.findViewById<View>(R.id.fragmentContactUsFeedbackTV).performClick()
        screen.type(R.id.fragmentContactUsMessageTV, "The letters lesson is lovely.")

        // The file holds 8 bytes, and its path becomes the path of the content URI handed back by
        // the picker.
        val file = File(screen.activity.filesDir, "notes.txt").apply { writeText("My notes") }
        // The storage permissions are granted up front, so tapping the attach view starts the
        // picker for a result.
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A picker whose provider gives no display name still hands over the file.
        Robolectric.setupContentProvider(NamelessFiles::class.java, NamelessFiles.AUTHORITY)
        screen.tap(R.id.fragmentContactUsAttachedViewV)
        // The picker's result is delivered by hand against the intent the screen started, with the
        // file's content URI as its data.
        shadowOf(screen.activity).receiveResult(shadowOf(screen.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://${NamelessFiles.AUTHORITY}${file.path}")))
        screen.awaitText("notes.txt")
        // The second pick goes through the provider that also gives a display name, and both picks
        // must show the same file name.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        screen.tap(R.id.fragmentContactUsAttachedViewV)
        shadowOf(screen.activity).receiveResult(shadowOf(screen.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://${PickedFiles.AUTHORITY}${file.path}")))
        screen.awaitText("notes.txt")

        screen.tap(R.id.fragmentContactUsSendBtn)
        screen.awaitText("All done!")
        // After the success message, the screen must return to the profile menu. It is awaited
        // with the clock running in 50 ms steps.
        Screen.await("the profile", { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }) {
            screen.activity.findViewById<View>(R.id.profileFragmentMenuItemSupport)?.takeIf { it.isShown }
        }
        // Exactly one message reached the server. It carries the sender, the subject key, the
        // text, the app version line and the file's name and size of 8 bytes.
        val sent = Backend.contactMessages().single()
        assertEquals(listOf("learner@example.com", "FeedBack", "The letters lesson is lovely.", "Version: 1.1.1 - 22", "notes.txt", 8),
            listOf(sent.from, sent.subject, sent.message, sent.appVersion, sent.fileName, sent.fileSize))
    }

    @Test
    fun theSubjectSheetOutlivesARotation() {
        signIn("learner@example.com", "Learner123!")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val screen = Screen(profile.get())
        screen.tap(R.id.profileFragmentMenuItemSupport)
        screen.tap(R.id.fragmentContactUsSubjectTV)
        Screen.await("the subject sheet") { profile.get().supportFragmentManager.fragments.filterIsInstance<ContactUsBottomSheet>().firstOrNull() }
        // recreate destroys and rebuilds the activity as a rotation does, and the fragment manager
        // must then still hold the sheet.
        profile.recreate()
        assertTrue(profile.get().supportFragmentManager.fragments.any { it is ContactUsBottomSheet })
    }

    /** The files a file picker hands out: each content URI names a file's path, and gives its name and path. */
    open class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, "_data")).apply { addRow(arrayOf(File(uri.path!!).name, uri.path)) }
        override fun getType(uri: Uri) = "text/plain"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Must match the authority in the content URIs that the test hands back to the screen.
             */
            const val AUTHORITY = "com.norvofen.arabits.test.files"
        }
    }

    /** Files from a provider that gives their path but no display name. */
    class NamelessFiles : PickedFiles() {
        /**
         * Only the _data column is given, so the name notes.txt shown afterwards can come only
         * from the path.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(uri.path)) }

        companion object {
            const val AUTHORITY = "com.norvofen.arabits.test.nameless"
        }
    }

    @Test
    fun aboutShowsTheVersion() {
        signIn("learner@example.com", "Learner123!")
        val screen = profile()
        screen.tap(R.id.profileFragmentMenuItemAbout)
        // The version name shown here is the one the contact message also reports.
        screen.awaitText("Version 1.1.1")
    }

    @Test
    fun faqsOpenTheHelpPageWithTheSession() {
        signIn("learner@example.com", "Learner123!")
        val screen = profile()
        screen.tap(R.id.profileFragmentMenuItemFAQs)
        val page = Robolectric.buildActivity(CustomStaticWebViewActivity::class.java,
            screen.awaitStarted(CustomStaticWebViewActivity::class.java)).setup().get()
        val web = shadowOf(page.findViewById<WebView>(R.id.FAQsActivityWebView))
        assertEquals("https://assets.example/arabits_assets/FAQ-arabits/index.html", web.lastLoadedUrl)
        // The WebView must load the FAQ page and send the session's access token as a bearer
        // Authorization header.
        assertEquals("Bearer ${session.getAccessToken()}", web.lastAdditionalHttpHeaders["Authorization"])
    }

    @Test
    fun aGuestLogsOutOnTheServer() {
        runBlocking { session.guestSignUp() }
        // The key is read before logout, while the user is still stored.
        val guest = session.getUser()!!.key
        val screen = profile()
        screen.tap(R.id.profileFragmentMenuItemLogout)
        // The guest's dialog confirms through its continue button. Logout must then remove the
        // account on the server and leave the stored access token empty.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.guestLogOutContinueBTN).performClick()
        screen.awaitStarted(LoginActivity::class.java)
        assertNull("the guest account is gone", Backend.account(guest))
        assertEquals("", session.getAccessToken())
    }

    @Test
    fun aRegisteredUserLogsOutOnlyHere() {
        signIn("subscriber@example.com", "Subscriber123!")
        // The flag is set by hand so that its clearing on logout can be seen.
        session.setIsSubscribe(true)
        val screen = profile()
        screen.tap(R.id.profileFragmentMenuItemLogout)
        // A registered user confirms through the positive button. Logout clears the subscribe flag
        // and the token locally and sends no sign-out request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        screen.awaitStarted(LoginActivity::class.java)
        assertFalse(session.isSubscribe())
        assertEquals("", session.getAccessToken())
        assertFalse(Backend.requests().any { it.contains("sign-out") })
    }
}
