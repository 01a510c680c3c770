/*
 * Hosts the dashboard by swapping course, lesson and activity fragments into one container and
 * acting as their listener for search, profile, subscription, activity, assessment and results
 * launches. onCreate starts on the course list. Picking a course pushes the lesson list with that
 * course in a bundle. Picking a lesson is gated by cancelled, expired and locked checks before the
 * activity list is shown. Launched screens report back through onActivityResult, which can back
 * out, relaunch the stored bit bundle, or route a lesson picked in search through the same
 * course-then-lesson path; onResume refreshes energy and subscription state.
 */
package com.norvofen.arabits.dashboard.view

import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.ActivitiesActivity
import com.norvofen.arabits.activities.CourseAssessmentActivity
import com.norvofen.arabits.activities.model.BitQuestionsResponse
import com.norvofen.arabits.activities.view.ReinforcementActivity
import com.norvofen.arabits.activities.view.results.ResultsActivity
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.base.view.energybar.SubscriptionExpiredDialog
import com.norvofen.arabits.dashboard.CourseViewModel
import com.norvofen.arabits.dashboard.model.BitInfoBundle
import com.norvofen.arabits.dashboard.model.Course
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.LessonType
import com.norvofen.arabits.dashboard.model.hasNotBeenPurchased
import com.norvofen.arabits.dashboard.model.isCancelled
import com.norvofen.arabits.dashboard.model.isExpired
import com.norvofen.arabits.dashboard.model.showCancelledSubscriptionDialog
import com.norvofen.arabits.dashboard.model.showExpiredSubscriptionDialog
import com.norvofen.arabits.dashboard.model.showUnsubscribedDialog
import com.norvofen.arabits.dashboard.search.view.SearchActivity
import com.norvofen.arabits.dashboard.utils.PromptPendingInterruptedAssessmentUtil
import com.norvofen.arabits.dashboard.view.activity.ActivitiesFragment
import com.norvofen.arabits.dashboard.view.courses.CoursesFragment
import com.norvofen.arabits.dashboard.view.lessons.LessonsFragment
import com.norvofen.arabits.dashboard.view.lessons.isLocked
import com.norvofen.arabits.dashboard.view.profile.ProfileActivity
import com.norvofen.arabits.subscription.util.SubscriptionAnomalyDetector
import com.norvofen.arabits.subscription.view.SubscribeActivity
import com.norvofen.arabits.utils.SmartLookAnalytics
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class DashboardActivity :
    BaseActivity(R.layout.activity_dashboard),
    BaseDashboardFragment.DashboardListener {
    /**
     * Last bundle started or shown as results, kept so a "practice again" result can relaunch the
     * same bit; it stays null until onStartActivity or onShowAssessmentResults runs.
     */
    private var currentBitInfoBundle: BitInfoBundle? = null
    private val session: SessionController by inject()
    /**
     * One request code is shared by the activity, assessment, reinforcement and results launches,
     * so onActivityResult handles all their results in one branch.
     */
    private val intentForActivityResultLessons = 102
    /**
     * Request code for SearchActivity, whose result carries the picked Lesson as a serializable
     * extra.
     */
    private val intentForActivityResultSelectedSearchLesson = 103
    private val viewModel: CourseViewModel by viewModel()
    /**
     * Built lazily, so the detector is created with this activity only on its first use in
     * onResume.
     */
    private val anomalyDetector by lazy { SubscriptionAnomalyDetector(this) }
    private val pendingInterruptedAssessmentUtil : PromptPendingInterruptedAssessmentUtil by inject()

    override fun onShowSearch(
        searchList: Any,
        searchViewType: SearchActivity.SearchViewType,
    ) {
        // Only the global lesson search sets the flag; nothing here resets it for other search
        // types.
        if (searchViewType == SearchActivity.SearchViewType.GlobalLessonSearch) {
            setGlobalSearchIndicators()
        }
        // searchList is typed Any, so bundleOf picks the extra type at runtime and throws
        // IllegalArgumentException for a value type a Bundle cannot hold.
        val bundle =
            bundleOf(
                getString(R.string.intent_extra_searchlist) to searchList,
                getString(R.string.intent_extra_searchView) to searchViewType,
            )

        val searchIntent = Intent(this, SearchActivity::class.java)
        searchIntent.putExtras(bundle)
        startActivityForResult(searchIntent, intentForActivityResultSelectedSearchLesson)
    }

    private fun setGlobalSearchIndicators() { viewModel.comingFromGlobalSearch = true }

    /**
     * Takes the thumbnail of the first cached entry whose id matches. If the cache is null or has
     * no match, the thumbnail becomes null, replacing any earlier value. The passed course is
     * mutated and also returned.
     */
    private fun updateCourseThumbnail(course: Course): Course {
        course.thumbnail =
            viewModel.courseThumbnail
                ?.filter { it?.id == course.id }?.firstOrNull()?.thumbnail

        return course
    }

    override fun onCourseSelected(course: Course) {
        SmartLookAnalytics.clickEvent(course.nameEn)
        openCourseContents(course)
    }

    private fun openCourseContents(course: Course) {
        // Force Inner page to be displayed instead of subscription page
        val bundle =
            bundleOf(getString(R.string.intent_extra_courseDetail) to course)
        selectScreen(DashboardScreen.Lesson, bundle)
    }

    private fun openCourseContentsWithSubscriptionPage(course: Course) {
        // Force Subscription page to be displayed instead of Inner page
        val bundle =
            bundleOf(
                getString(R.string.intent_extra_courseDetail) to course,
                getString(R.string.intent_extra_openSubscriptionPage) to true,
            )
        selectScreen(DashboardScreen.Lesson, bundle)
    }

    /**
     * The order of checks matters: a cancelled lesson never reaches the expiry check. A lesson
     * that is unpurchased but not locked falls through to the activity screen.
     */
    override fun onLessonSelected(lesson: Lesson) {

        when {
            lesson.isCancelled() -> {
                showCancelledLessonMessage()
            }

            lesson.isExpired() -> {
                showExpiredLessonMessage(lesson)
            }

            lesson.hasNotBeenPurchased() && lesson.isLocked() -> {
                showSubscriptionPage()
            }

            else -> {
                val bundle = bundleOf(getString(R.string.intent_extra_lessonDetail) to lesson)
                selectScreen(DashboardScreen.Activity, bundle)
            }
        }
    }

    private fun showCancelledLessonMessage() {
        showCancelledSubscriptionDialog { showSubscriptionPage() }
    }

    private fun showExpiredLessonMessage(lesson: Lesson) {
        showExpiredSubscriptionDialog { showSubscriptionPage() }
    }

    fun showSubscriptionPage(courseID: String? = null) {
        val subscribeIntent = Intent(this, SubscribeActivity::class.java)
        startActivity(subscribeIntent)
    }

    override fun onShowProfile() {
        launchProfileActivity()
    }

    private fun launchProfileActivity() {
        val startProfile = Intent(this, ProfileActivity::class.java)
        startActivity(startProfile)
    }

    /**
     * Each call builds a new fragment, registers this activity as its listener, and passes it with
     * the optional bundle to transactFragment for the dashboard container.
     */
    private fun selectScreen(
        dashboardScreen: DashboardScreen,
        bundleToSend: Bundle? = null,
    ) {
        val fragment =
            when (dashboardScreen) {
                DashboardScreen.Course -> {
                    CoursesFragment()
                }

                DashboardScreen.Lesson -> {
                    LessonsFragment()
                }

                DashboardScreen.Activity -> {
                    ActivitiesFragment()
                }
            }

        // Fragment callbacks such as onCourseSelected and onStartActivity reach this activity
        // through this listener.
        fragment.setListener(this)
        transactFragment(fragment, R.id.dashboardActivityContainer, bundleToSend)
    }

    /**
     * Offers two choices: viewing a sample logs an analytics event and opens the course contents;
     * the other opens the subscription screen.
     */
    private fun showUnsubscribedCourseDialog(course: Course) {
        SmartLookAnalytics.exploreEvent()
        showUnsubscribedDialog(
            {
                SmartLookAnalytics.viewSampleEvent(course.nameEn)
                openCourseContents(course)
            },
            { showSubscriptionPage() },
        )
    }

    private fun showDisabledCourseMessage() {
        // The message is attached to the header container found in the activity layout.
        val layout: ConstraintLayout = findViewById(R.id.activity_dashboard_baseHeaderContainer)
        val message = getString(R.string.course_disabled_error)
        layout.displayToUser(
            message,
        )
    }

    /**
     * The course list is selected on every creation, whether or not savedInstanceState holds
     * earlier state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectScreen(DashboardScreen.Course)
        observeForErrors(viewModel)
    }

    /**
     * The bundle is stored before the launch so that a later practice-again result can reuse it.
     */
    override fun onStartActivity(bundle: BitInfoBundle) {
        currentBitInfoBundle = bundle
        val nextActivity: Class<*> =
            when (bundle.type) {
                // Assessment bits open the assessment screen; every other lesson type opens the
                // generic activities screen.
                LessonType.Assessment -> CourseAssessmentActivity::class.java

                else -> ActivitiesActivity::class.java
            }

        val activitiesIntent = Intent(this, nextActivity)
        activitiesIntent.putExtra(
            getString(R.string.intent_activity_info_bundle),
            bundle,
        )

        // The learning objective extra is added only when present, so the receiving screen may see
        // it missing.
        bundle.learningObjective?.let {
            activitiesIntent.putExtra(getString(R.string.intent_extra_learning_objective), it)
        }
        startActivityForResult(activitiesIntent, intentForActivityResultLessons)
    }

    /**
     * Shares the lessons request code, so its result follows the same back-out and practice-again
     * handling.
     */
    private fun goToReinforcementActivity(bundle: BitQuestionsResponse) {
        val activitiesIntent = Intent(this, ReinforcementActivity::class.java)
        activitiesIntent.putExtra(
            getString(R.string.intent_activity_info_bundle),
            bundle,
        )
        startActivityForResult(activitiesIntent, intentForActivityResultLessons)
    }

    override fun onShowAssessmentResults(bitInfoBundle: BitInfoBundle, isLearnAssessment: Boolean) {
        currentBitInfoBundle = bitInfoBundle

        val resultsIntent = Intent(this, ResultsActivity::class.java)
        resultsIntent.putExtra(getString(R.string.intent_activityID), bitInfoBundle.topicID)
        resultsIntent.putExtra(getString(R.string.intent_extra_is_learn_assessment), isLearnAssessment)
        // Whether this is the last assessment is read from the view model at launch time, not when
        // the result returns.
        resultsIntent.putExtra(getString(R.string.intent_extra_is_last_assessment), viewModel.isCurrentLessonLastAssessment())
        startActivityForResult(resultsIntent, intentForActivityResultLessons)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, and null data does nothing. If both flags are true,
        // onBackPressed runs first and then the stored bundle is relaunched.
        if (requestCode == intentForActivityResultLessons) {
            if (data != null) {
                if (data.getBooleanExtra(getString(R.string.intent_extra_lessons), false)) {
                    onBackPressed()
                }
                if (data.getBooleanExtra(getString(R.string.intent_extra_practice_again), false)) {
                    currentBitInfoBundle?.let { onStartActivity(it) }
                }
            }
        } else if (requestCode == intentForActivityResultSelectedSearchLesson) {
            if (data != null) {
                // The same key holds a Boolean in the lessons branch and a Lesson here. The type
                // check guards the cast, so any other extra is ignored.
                if (data.getSerializableExtra(getString(R.string.intent_extra_lessons)) is Lesson) {
                    val lesson =
                        data.getSerializableExtra(
                            getString(R.string.intent_extra_lessons),
                        ) as Lesson
                    viewModel.lesson = lesson
                    // The course id is stored as a string, and the course's thumbnail is refreshed
                    // from the cached list before that course is opened.
                    if (lesson.course != null) {
                        viewModel.courseID = lesson.course?.id.toString()
                        lesson.course = lesson.course?.let { updateCourseThumbnail(it) }
                    }
                    // The course's lesson screen is pushed first. onLessonSelected then either
                    // pushes the activity screen or shows a dialog or the subscription page over
                    // the lessons. Without a course, only the lesson routing runs.
                    lesson.course?.let { openCourseContents(it) }
                    onLessonSelected(lesson)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        SmartLookAnalytics.resumeScreenRecording()
        checkPendingAssessmentPrompt()
        checkSubscriptionAnomaly()
        // The energy bar is refreshed only when a non-empty refresh token exists.
        val refreshToken = session.getRefreshToken()
        if (!refreshToken.isNullOrEmpty()) {
            viewModel.refreshEnergyBar()
        }
        // The flag is cleared before the dialog is shown, so each time it is set the dialog
        // appears once.
        if (viewModel.session.isExpiredSubscription()){
            viewModel.session.setIsExpieredSubscribe(false)
            SubscriptionExpiredDialog(this).show()
        }
    }
    private fun checkSubscriptionAnomaly() {
        // The callback is empty, so no result of the check is acted on here.
        anomalyDetector.checkSubscriptionStatus(this.session) {}
    }

    private fun checkPendingAssessmentPrompt(){
        pendingInterruptedAssessmentUtil.checkPendingAssessment(this,::pendingAssessmentFound)
    }

    /**
     * Sets the course id on the view model, then routes the lesson through the same cancelled,
     * expired and locked checks as a tapped lesson.
     */
    private fun pendingAssessmentFound(lesson : Lesson, courseID : String) {
        viewModel.courseID = courseID
        onLessonSelected(lesson)
    }

    /**
     * The three screens selectScreen can place in the dashboard container, each mapped to one
     * fragment class.
     */
    private enum class DashboardScreen {
        Course,
        Lesson,
        Activity,
    }
}
