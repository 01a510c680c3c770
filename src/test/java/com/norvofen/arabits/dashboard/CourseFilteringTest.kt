/*
 * Logs in through the Koin SessionController with a stub-backend account, fetches courses through
 * the Koin CourseViewModel, and waits until its course list has a value. The test checks that
 * hidden courses are dropped from the list but stay in courseThumbnail in server order, and that
 * isSubscribed follows the subscription the backend reports for the account.
 */
package com.norvofen.arabits.dashboard

import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.login.Screen
import com.norvofen.arabits.login.model.LoginObject
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend

/** Which of the server's courses the course list keeps, and what it keeps of the ones it leaves out. */
@RunWith(RobolectricTestRunner::class)
class CourseFilteringTest {

    @Before
    fun startBackend() {
        Backend.start()
    }

    @After
    fun stopApp() = stopKoin()

    private fun coursesOf(email: String, password: String): CourseViewModel {
        runBlocking { KoinContextHandler.get().get<SessionController>().attemptLogin(LoginObject(email, password)) }
        val viewModel = KoinContextHandler.get().get<CourseViewModel>()
        viewModel.fetchCourses()
        // Screen.await waits until the lambda returns a non-null list.
        Screen.await("the course list") { viewModel.courseList.value }
        return viewModel
    }

    @Test
    fun hiddenCoursesAreLeftOutButKeepTheirThumbnails() {
        val learner = coursesOf("learner@example.com", "Learner123!")
        // The server also returns "course-calligraphy", which the list drops.
        assertEquals(listOf("course-basics", "course-everyday"), learner.courseList.value?.map { it.id })
        assertEquals(
            "thumbnails follow the server's list, hidden course included",
            listOf("course-basics", "course-everyday", "course-calligraphy"),
            learner.courseThumbnail?.map { it?.id }
        )
        // The plain learner account has no subscription.
        assertFalse(learner.isSubscribed)

        // The subscription is made active on the server before that account logs in, so its fresh
        // view model reports it.
        Backend.setSubscription("subscriber@example.com", "active")
        assertTrue(coursesOf("subscriber@example.com", "Subscriber123!").isSubscribed)
    }
}
