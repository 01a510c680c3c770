/*
 * Tests SubscriptionAnomalyDetector against a MockWebServer whose dispatcher records every request
 * and answers the subscription list from storeRecords, so a test can change what the store reports
 * between checks. Koin gets a repository bound to this server, which the detector, built on a bare
 * Activity, then calls. Each test checks what the callback reports, the session's subscribed flag,
 * the dialog shown and whether an acknowledgement is posted.
 */
package com.norvofen.arabits.subscription.util

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.network.AuthRepository
import com.norvofen.arabits.base.network.AuthService
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.utils.MoshiUtils
import com.norvofen.arabits.base.utils.kotlinMoshi
import com.norvofen.arabits.subscription.network.SubscriptionRepository
import com.norvofen.arabits.subscription.network.SubscriptionService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@RunWith(RobolectricTestRunner::class)
class SubscriptionAnomalyDetectorTest {
    private val server = MockWebServer()
    private var storeRecords = "[]"
    /**
     * Holds requests in arrival order. check() takes the GET, so whatever follows, such as the
     * acknowledgement, is left for the test.
     */
    private val requests = LinkedBlockingQueue<RecordedRequest>()
    private lateinit var session: SessionController
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // The query string is cut off before matching, so the acknowledgement with its
                // orderId query still matches. Any other request gets 404.
                return when (request.method + " " + request.path?.substringBefore('?')) {
                    "GET /arabits-subscription" -> MockResponse().setBody("""{"subscriptions": $storeRecords}""")
                    "POST /arabits-subscription/ack" -> MockResponse().setBody("{}")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        val service = Retrofit.Builder().baseUrl(server.url("/"))
            .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build().create(SubscriptionService::class.java)
        val app = RuntimeEnvironment.getApplication()
        session = SessionController(Prefs(app, MoshiUtils()), AuthRepository(
            Retrofit.Builder().baseUrl(server.url("/")).build().create(AuthService::class.java), DetectConnection))
        // The app's Koin holds the app's repository; the detector gets one on this test's server.
        loadKoinModules(module(override = true) { single { SubscriptionRepository(service, session, DetectConnection) } })
        // A bare activity, set up so the detector can show its dialogs on it.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        stopKoin()
        server.shutdown()
    }

    private fun record(orderId: String, storeStatus: Int, status: String, updatedAt: Long) =
        """{"orderId": "$orderId", "storeStatus": $storeStatus, "status": "$status", "updatedAt": $updatedAt}"""

    /** Runs the check and returns what its callback reported, or null when it reported nothing. */
    private fun check(): Boolean? {
        val reported = LinkedBlockingQueue<Boolean>()
        SubscriptionAnomalyDetector(activity).checkSubscriptionStatus(session) { reported.add(it) }
        // Waiting for the GET first shows that the check reached the server. The callback then
        // gets 2 s, and null means it did not report.
        assertEquals("GET", requests.poll(5, TimeUnit.SECONDS)?.method)
        return reported.poll(2, TimeUnit.SECONDS)
    }

    private fun shownDialog(): AlertDialog {
        // Runs up to 50 rounds 50 ms apart, idling the main looper until Robolectric has seen an
        // alert dialog.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no dialog shown")
    }

    @Test
    fun theLatestStoreRecordDecidesTheSubscribedFlag() {
        // The record with the largest updatedAt, GPA.2 at 3000, is expired. So the check reports
        // false and clears the flag set to true, even though the other two records are active.
        storeRecords = "[${record("GPA.1", 4, "active", 1000)}, ${record("GPA.2", 13, "expired", 3000)}, ${record("GPA.3", 2, "active", 2000)}]"
        session.setIsSubscribe(true)
        assertEquals(false, check())
        assertFalse(session.isSubscribe())

        // Now the latest record is GPA.2 at 5000 and it is active, so true is reported and the
        // flag is set.
        storeRecords = "[${record("GPA.1", 13, "expired", 1000)}, ${record("GPA.2", 2, "active", 5000)}]"
        assertEquals(true, check())
        assertTrue(session.isSubscribe())

        // An empty list gives no callback and leaves the flag true.
        storeRecords = "[]"
        assertNull("a user without store records is left as is", check())
        assertTrue(session.isSubscribe())
    }

    @Test
    fun onHoldShowsTheFixDialogAndLeavesTheFlag() {
        // The latest record, GPA.7 at 2000, has storeStatus 5. The test expects no report, the
        // on-hold dialog and an unchanged flag.
        storeRecords = "[${record("GPA.1", 2, "active", 1000)}, ${record("GPA.7", 5, "active", 2000)}]"
        session.setIsSubscribe(false)
        assertNull(check())
        val dialog = shownDialog()
        assertEquals(activity.getString(com.norvofen.arabits.R.string.message_subscription_on_hold),
            shadowOf(dialog).message.toString())
        assertFalse(session.isSubscribe())
        // check() took the GET, so any request in the next 500 ms would be an acknowledgement.
        assertNull("nothing is acknowledged", requests.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun recoveryIsShownAndAcknowledgedWithItsOrder() {
        // The latest record, GPA.9 at 9000, has storeStatus 1, and its order id goes in the
        // acknowledgement's query.
        storeRecords = "[${record("GPA.9", 1, "active", 9000)}, ${record("GPA.1", 5, "active", 1000)}]"
        assertNull(check())
        assertEquals(activity.getString(com.norvofen.arabits.R.string.message_subscription_recovered),
            shadowOf(shownDialog()).message.toString())
        // The GET was taken by check(), so the next request is the acknowledgement.
        val ack = requests.poll(5, TimeUnit.SECONDS)
        assertEquals("/arabits-subscription/ack?orderId=GPA.9", ack?.path)
        assertEquals("POST", ack?.method)
    }
}
