/*
 * Drives the dashboard end to end under Robolectric. Each test signs a learner in through the
 * session controller and starts the splash screen. It follows the splash screen's started intent
 * into the dashboard, then taps and searches by the text shown. Every lookup goes through await,
 * which hands Screen.await a step that advances the main looper by 20 ms and waits for a non-null
 * result, so rows that arrive after replies and animations can be found. Two tests bind view
 * holders twice to check that a reused row shows the second binding's state.
 */
package com.norvofen.arabits.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.SplashScreenActivity
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.LessonType
import com.norvofen.arabits.dashboard.model.activity.Test as TopicTest
import com.norvofen.arabits.dashboard.model.activity.Topic
import com.norvofen.arabits.dashboard.search.view.SearchActivity
import com.norvofen.arabits.dashboard.view.activity.TestViewHolder
import com.norvofen.arabits.dashboard.view.lessons.LessonAdapter
import com.norvofen.arabits.dashboard.view.lessons.LessonsViewHolder
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.login.model.LoginObject
import com.norvofen.arabits.login.Screen
import com.norvofen.arabits.subscription.view.SubscribeActivity
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.Backend

/** Browsing (J7) and searching (J8) the dashboard of a signed-in learner, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class DashboardJobsTest {

    /**
     * The backend is started and messages left by an earlier test are forgotten, before any
     * session or screen is built.
     */
    @Before
    fun startBackend() {
        Backend.start()
        Screen.forgetMessages()
    }

    @After
    fun stopApp() = stopKoin()

    @Test
    fun browseCoursesLessonsAndTopics() {
        val dashboard = dashboardOfLearner()
        // Waiting for one course title lets the course list load before the other titles are
        // checked.
        awaitText(dashboard, "Everyday Arabic")
        assertTrue(texts(dashboard).contains("Arabic Basics"))
        // The course that the assertion message calls hidden must not appear in the list at all.
        assertFalse("hidden course", texts(dashboard).contains("Calligraphy Workshop"))

        tapText(dashboard, "Arabic Basics")
        awaitText(dashboard, "Letters and Sounds")
        // The energy bar is looked for only once the lessons show, and for this learner it must be
        // shown.
        await("energy bar") { dashboard.findViewById<View>(R.id.energyBar).takeIf { it.isShown } }
        assertFalse("disabled lesson", texts(dashboard).contains("Colours"))
        // Each lesson's round icon is matched by its drawable resource: passed, in progress, and a
        // key for the lesson that later opens the premium dialog.
        assertEquals(R.drawable.ic_lesson_passed, lessonIcon(dashboard, "Letters and Sounds"))
        assertEquals(R.drawable.ic_lesson_in_progress, lessonIcon(dashboard, "Greetings"))
        assertEquals(R.drawable.ic_key, lessonIcon(dashboard, "Numbers"))

        // Tapping the assessment before its criteria are met shows the error string instead of
        // opening it.
        tapText(dashboard, "Basics assessment")
        awaitText(dashboard, dashboard.getString(R.string.error_assessment_criteria_not_met))

        tapText(dashboard, "Numbers")
        // Tapping the keyed lesson opens the premium dialog, whose subscribe button must start the
        // subscription screen.
        val premium = ShadowAlertDialog.getLatestAlertDialog()
        premium.findViewById<View>(R.id.premiumContentDialogSubscribeBtn).performClick()
        assertEquals(SubscribeActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component?.className)

        // An open lesson lists its topics, with the lesson description, the activities and the
        // quiz.
        tapText(dashboard, "Letters and Sounds")
        awaitText(dashboard, "Listen to the letters")
        assertTrue(texts(dashboard).containsAll(listOf("Hear, read and write the first letters.", "Write the letters", "Letters quiz")))
    }

    @Test
    fun aSubscribersLessonsShowNoEnergyBar() {
        // The subscription is set before sign-in so the session starts with it. The bar is then
        // awaited until it is no longer shown.
        Backend.setSubscription("learner@example.com", "active")
        val dashboard = dashboardOfLearner()
        tapText(dashboard, "Arabic Basics")
        awaitText(dashboard, "Letters and Sounds")
        await("energy bar hidden") { dashboard.findViewById<View>(R.id.energyBar).takeIf { !it.isShown } }
    }

    @Test
    fun searchLessonsInACourseAndAcrossCourses() {
        val dashboard = dashboardOfLearner()
        tapText(dashboard, "Arabic Basics")
        awaitText(dashboard, "Letters and Sounds")
        // Search opened from a course's lessons lists that course's lessons and matches regardless
        // of case: GREET keeps Greetings and drops Letters and Sounds.
        dashboard.findViewById<View>(R.id.lessonFragmentHeaderSearch).performClick()
        val inCourse = searchScreen(dashboard)
        awaitText(inCourse, "Letters and Sounds")
        query(inCourse, "GREET")
        awaitGone(inCourse, "Letters and Sounds")
        assertTrue(texts(inCourse).contains("Greetings"))
        query(inCourse, "zebra")
        awaitGone(inCourse, "Greetings")
        // A query that matches nothing leaves the result list with no child rows.
        assertEquals("no row is left", 0, inCourse.findViewById<ViewGroup>(R.id.searchFragmentRecyclerView).childCount)

        // Back returns to the courses, whose search button opens a search across all courses.
        dashboard.onBackPressed()
        await("the courses") { dashboard.findViewById<View>(R.id.coursesFragmentSearchBtn) }.performClick()
        val global = searchScreen(dashboard)
        query(global, "assessment")
        awaitText(global, "Everyday assessment")
        // The results list the matching lessons together with their course titles, while a lesson
        // that does not match the query stays out.
        assertTrue(texts(global).containsAll(listOf("Arabic Basics", "Basics assessment", "Everyday Arabic")))
        assertFalse(texts(global).contains("Food"))

        query(global, "fruit")
        // Picking a result finishes the search with RESULT_OK and an intent. Feeding that intent
        // back to the dashboard as the search result must open the picked lesson.
        tapText(global, "Food")
        val picked = shadowOf(global).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(global).resultCode)
        shadowOf(dashboard).receiveResult(Intent(dashboard, SearchActivity::class.java), Activity.RESULT_OK, picked)
        awaitText(dashboard, "Ask for food and say what you like.")
    }

    @Test
    fun noTestCountsAsFailedBeforeTheTopicsLoad() {
        // A fresh CourseViewModel from Koin, with no topics loaded, must not report a failed
        // previous test.
        assertFalse(KoinContextHandler.get().get<CourseViewModel>().hasFailedPreviousTest())
    }

    @Test
    fun aRecycledRowShowsItsOwnLinksAndLock() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        val lessonRow = inflater.inflate(R.layout.item_lesson, null)
        val lesson = Lesson("l1", "Greetings", "Lesson 2", "", 1, LessonType.Learn, isEnabled = true, isPremium = false)
        LessonsViewHolder(lessonRow).apply {
            // The same holder is bound at the bottom and then at the top. Only the top position's
            // link state may remain: the top link invisible and the bottom link visible.
            bind(lesson, LessonAdapter.RelativePosition.Bottom, {}, false)
            bind(lesson, LessonAdapter.RelativePosition.Top, {}, false)
        }
        assertEquals(View.INVISIBLE, lessonRow.findViewById<View>(R.id.lessonItemTopLink).visibility)
        assertEquals(View.VISIBLE, lessonRow.findViewById<View>(R.id.lessonItemBottomLink).visibility)

        val testRow = inflater.inflate(R.layout.item_topic_test, null)
        fun topic(status: Int) = Topic("t$status", test = TopicTest("Quiz", "", "", "", 1, 0, "bit", "", "", status, TopicTest.TestType.Final))
        TestViewHolder(testRow).apply {
            // The test row is bound with status 1 and then with status 0. After the second bind
            // the fail icon must be visible, whatever the first binding left.
            bind(topic(1)) {}
            bind(topic(0)) {}
        }
        assertEquals(View.VISIBLE, testRow.findViewById<View>(R.id.itemTestIvFail).visibility)
    }

    private fun dashboardOfLearner(): DashboardActivity {
        runBlocking {
            // runBlocking waits for the login call to finish, so the session is stored before any
            // activity reads it.
            KoinContextHandler.get().get<SessionController>().attemptLogin(LoginObject("learner@example.com", "Learner123!"))
        }
        // The app starts at the splash screen, which sets up the image loader and routes to the dashboard.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val start = await("dashboard start") { shadowOf(splash).nextStartedActivity }
        assertEquals(DashboardActivity::class.java.name, start.component?.className)
        // The dashboard is built from the splash screen's own intent, so it gets the same extras
        // the app would pass.
        return Robolectric.buildActivity(DashboardActivity::class.java, start).setup().get()
    }

    private fun searchScreen(dashboard: DashboardActivity): SearchActivity {
        // The next activity that the dashboard starts must be the search screen, which is then
        // built from that intent.
        val intent: Intent = await("search screen start") { shadowOf(dashboard).nextStartedActivity }
        assertEquals(SearchActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
    }

    /**
     * Finds the first SearchView anywhere under the window and sets its text without submitting,
     * so the checks that follow see what the text change alone produces.
     */
    private fun query(activity: Activity, text: String) =
        await("search field") { find<SearchView>(activity.window.decorView) }.setQuery(text, false)

    private fun lessonIcon(activity: Activity, name: String): Int {
        var row: View = await("row $name") { textView(activity, name) }
        // Walks up from the lesson title to its row container, so the icon read belongs to that
        // row and not to another row with the same view id.
        while (row.id != R.id.itemLessonContainer) row = row.parent as View
        // createdFromResId gives the resource id the drawable was loaded from, which is compared
        // with R.drawable values.
        return shadowOf(row.findViewById<ImageView>(R.id.lessonItemRoundIcon).drawable).createdFromResId
    }

    private fun tapText(activity: Activity, text: String) {
        // After the click, idling the main looper runs its posted work before the next lookup.
        Screen.click(await("text $text") { textView(activity, text) })
        idle()
    }

    private fun awaitText(activity: Activity, text: String) = await("text $text") { textView(activity, text) }

    /**
     * await stops only on a non-null value, so absence is turned into true and presence into null.
     */
    private fun awaitGone(activity: Activity, text: String) =
        await("text $text gone") { if (textView(activity, text) == null) true else null }

    private fun textView(activity: Activity, text: String) = Screen.textView(activity.window.decorView, text)

    private fun texts(activity: Activity) = Screen(activity).texts()

    /**
     * The first view of type T under root is returned, or null so that await keeps waiting.
     */
    private inline fun <reified T : View> find(root: View) = Screen.all(root).firstOrNull { it is T } as T?

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Lets the app's clock run with the test's, for the delays of the image loader and the list.
    private fun <T> await(what: String, value: () -> T?): T =
        Screen.await(what, { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }, value)
}
