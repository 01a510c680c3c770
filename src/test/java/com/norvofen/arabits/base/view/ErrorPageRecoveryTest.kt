package com.norvofen.arabits.base.view

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norvofen.arabits.R
import com.norvofen.arabits.base.SplashScreenActivity
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.login.Screen
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/** J28: while the server can't be reached the courses screen shows the error page; it recovers once the server is back. */
@RunWith(RobolectricTestRunner::class)
class ErrorPageRecoveryTest {
    @Before
    fun stopBackend() {
        // Starting and then stopping the stub leaves the server unreachable from the first request
        // on.
        Backend.start()
        Backend.stop()
    }

    @After
    fun stopApp() = stopKoin()

    private lateinit var dashboard: DashboardActivity

    /** Opens the app from its launcher, as on a first run: the splash leads to the dashboard. */
    private fun openApp() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        var next: Intent? = null
        // The started intent is kept so the dashboard opens with exactly what the splash gave it.
        await("the dashboard") { shadowOf(splash).nextStartedActivity.also { next = it } != null }
        dashboard = Robolectric.buildActivity(DashboardActivity::class.java, next).setup().get()
    }

    private fun errorPage() = dashboard.supportFragmentManager.fragments.firstOrNull { it is ErrorFragment && it.isVisible }

    /** Waits for the error page, then lets a second pass while it settles, as its user looks at it. */
    private fun awaitErrorPage() {
        await("the error page") { errorPage() != null }
        val end = System.currentTimeMillis() + 1000
        await("a second") { System.currentTimeMillis() > end }
    }

    private fun shown(text: String) = Screen.textView(dashboard.window.decorView, text) != null

    /** Lets the app run as time passes until [done], for at most 15 s. */
    private fun await(what: String, done: () -> Boolean) {
        // Each wait step moves the main looper on by 20 ms.
        Screen.await(what, { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }) { done().takeIf { it } }
    }

    /**
     * Pulls the page down. The refresh starts when the spinner's animation ends, which Robolectric
     * runs without calling the view's onAnimationEnd, so that call is made here.
     */
    private fun pullDown(layout: ViewGroup) {
        val time = SystemClock.uptimeMillis()
        // Press near the top, drag well past the refresh distance to y 400, then release.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
            MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, layout.width / 2f, y, 0))
        }
        assertEquals(true, (layout as SwipeRefreshLayout).isRefreshing)
        val spinner = (0 until layout.childCount).map(layout::getChildAt).first { it.javaClass.simpleName == "CircleImageView" }
        // onAnimationEnd is protected in View, so it is called by reflection.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    @Test
    fun serverDownShowsTheErrorPageAndBackReloadsOnceItIsUp() {
        openApp()
        awaitErrorPage()
        // Online, the server's failure offers no pull to refresh.
        assertEquals(false, shown("Pull down to try again."))
        Backend.start()
        dashboard.findViewById<View>(R.id.errorFragmentBackBtn).performClick()
        await("the courses") { errorPage() == null && shown("Arabic Basics") }
    }

    @Test
    fun offlineTheErrorPageOffersAPullThatReloadsOnceTheServerIsBack() {
        val network = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = network.activeNetworkInfo
        // A null active network is how the app sees being offline.
        shadowOf(network).setActiveNetworkInfo(null)
        openApp()
        awaitErrorPage()
        assertEquals(true, shown("Pull down to try again."))
        // The network comes back before the pull, so the reload can reach the server.
        shadowOf(network).setActiveNetworkInfo(info)
        Backend.start()
        pullDown(dashboard.findViewById(R.id.errorFragmentRefreshLayout))
        await("the courses") { errorPage() == null && shown("Arabic Basics") }
    }

    @Test
    fun leavingTheErrorPageBySystemBackLeavesNoTimerBehind() {
        // Collects crashes while the block runs; a timer left firing after the page has closed
        // would show up here.
        val crashes = Screen.crashesWhile {
            val network = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = network.activeNetworkInfo
            shadowOf(network).setActiveNetworkInfo(null)
            openApp()
            await("the error page") { errorPage() != null }
            shadowOf(network).setActiveNetworkInfo(info)
            Backend.start()
            // Back within half a second of the page, long before its 15 s countdown ends.
            dashboard.onBackPressed()
            await("the courses") { errorPage() == null && shown("Arabic Basics") }
            // Sixteen seconds of looper time, past the page's 15 s countdown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
            // Real time for background threads to finish, then one more pass of the main looper
            // for what they posted.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
        assertEquals(emptyList<String>(), crashes)
    }
}
