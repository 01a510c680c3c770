/*
 * Loads courses, lessons, topics and global lesson search results from CourseRepository in
 * viewModelScope coroutines and publishes them through MutableLiveData fields, posting
 * BaseState.Loading on state before each request. Navigation context is kept in shared state:
 * fetchLessons stores courseID and the last Assessment lesson's id, and fetchTopics stores
 * lessonID and the lesson type. getActivityAddressList and the last-assessment checks read this
 * state back, so fetchLessons must run before fetchTopics, and fetchTopics before
 * getActivityAddressList, for bundles to carry current ids and type. It also starts guest sign-up
 * through SessionController and refreshes the energy bar status.
 */
package com.norvofen.arabits.dashboard

import android.app.Application
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.norvofen.arabits.activities.model.LearningObjective
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.auth.model.User
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.dashboard.model.BitInfoBundle
import com.norvofen.arabits.dashboard.model.Course
import com.norvofen.arabits.dashboard.model.CourseThumbnail
import com.norvofen.arabits.dashboard.model.GlobalLessonSearchResult
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.LessonType
import com.norvofen.arabits.dashboard.model.isSubscribed
import com.norvofen.arabits.dashboard.model.activity.Test
import com.norvofen.arabits.dashboard.model.activity.Topic
import com.norvofen.arabits.dashboard.model.activity.TopicsListResponse
import com.norvofen.arabits.dashboard.network.CourseRepository
import com.norvofen.arabits.dashboard.view.lessons.filterOutDisabled

import kotlinx.coroutines.launch

/**
 * Each fetch method publishes its data only when handleResult returns true for the repository
 * result; otherwise the matching LiveData keeps its previous value.
 */
class CourseViewModel(
    private val courseRepo: CourseRepository,
    val session: SessionController,
    var energyBarManger: EnergyBarManger,
    application: Application
) : BaseViewModel(application) {

    val courseList = MutableLiveData<List<Course>?>()
    val lessonsList = MutableLiveData<List<Lesson>?>()
    val energyBarMangerValue = MutableLiveData<EnergyBarManger>()
    val topicsList = MutableLiveData<TopicsListResponse>()
    val globalLessonSearch = MutableLiveData<List<GlobalLessonSearchResult>?>()

    /**
     * Set by fetchLessons and read by fetchTopics; while it is empty, fetchTopics makes no
     * request.
     */
    var courseID: String = ""
    private var lessonID: String = ""
    /**
     * Id of the last Assessment lesson in the latest loaded lesson list, or an empty string when
     * there is none.
     */
    private var lastAssessmentID: String = ""

    /**
     * Stays Learn until fetchTopics loads a response, and is copied into every BitInfoBundle built
     * afterwards.
     */
    private var lessonType: LessonType = LessonType.Learn
    var lesson: Lesson? = null
    var comingFromGlobalSearch: Boolean = false
    var isSubscribed = false
    var courseThumbnail: List<CourseThumbnail?>? = null

    fun fetchCourses() {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = courseRepo.getCourses()
            Log.d(javaClass.simpleName, "Courses: $result")
            val courses = result.get()
            if (handleResult(result)) {
                // One entry per course in the original order, with null for a course without a
                // thumbnail, so indices follow the unfiltered list rather than courseList.
                courseThumbnail = courses?.map {
                    if (it.thumbnail != null) {
                        CourseThumbnail(it.id, it.thumbnail!!)
                    } else {
                        null
                    }
                }
                // subscription state is taken from the first course
                isSubscribed = courses?.firstOrNull()?.isSubscribed() == true
                // Thumbnails and subscription come from the unfiltered list; only courseList drops
                // HIDE courses.
                val filteredCourses = filterCourses(courses)
                courseList.postValue(filteredCourses)
            }
        }
    }

    private fun filterCourses(courses: List<Course>?): List<Course>? {
        return courses?.filter {
            it.courseStatus != Course.CourseStatus.HIDE
        }
    }

    fun fetchLessons(courseID: String) {
        this.courseID = courseID
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = courseRepo.getLessons(courseID)
            Log.d(javaClass.simpleName, "Lessons: $result")
            val lessons = result.get()
            if (handleResult(result)) {
                // Computed before filterOutDisabled, so a lesson left out of lessonsList can still
                // be the last assessment.
                lastAssessmentID = lessons.getLastAssessmentID()
                lessonsList.postValue(lessons?.filterOutDisabled())
            }
        }
    }

    fun fetchTopics(lessonID: String) {
        this.lessonID = lessonID
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            // This check runs after Loading is posted, so with an empty course or lesson id no
            // request is made and topicsList is not updated.
            if (courseID.isEmpty() || lessonID.isEmpty()) {
                return@launch
            }
            val result = courseRepo.getTopics(courseID, lessonID)
            if (handleResult(result)) {
                result.get()?.let {
                    // Kept for getActivityAddressList, which tags each bundle with the type of the
                    // lesson whose topics were loaded last.
                    lessonType = it.type
                    topicsList.postValue(it)
                }
            }
        }
    }

    fun getActivityAddressList(topic: Topic): BitInfoBundle {
        val practice = topic.practice
        val bitInfoBundle = BitInfoBundle(
            courseID, // course ID
            lessonID, // lesson ID
            topicID = topic.id, // topic ID
            bitID = topic.getBitID(), // bit ID
            isTest = topic.isTest(), // WithGame or not
            type = lessonType,
        )

        // Only a test topic in an Assessment lesson gets a duration and the last-assessment flag;
        // every other topic, including a test in a Learn lesson, gets a learning objective when
        // its practice has a non-blank objective.
        if (topic.isTest() && lessonType == LessonType.Assessment) {
            bitInfoBundle.duration = topic.test?.duration
            bitInfoBundle.isLastAssessment = isLessonLastAssessment(bitInfoBundle.lessonID)
        } else if (practice != null
            && practice.objective.isNotBlank()) {
            bitInfoBundle.learningObjective = practice.objectiveHeading.let { LearningObjective(it, practice.objective) }
        }

        return bitInfoBundle
    }

    fun hasFailedPreviousTest(): Boolean {
        val testList = topicsList.value?.topics?.filter { it.isTest() }.orEmpty()
        if (testList.size == 1) {
            return false
        }
        var anyFailedTest = false
        // Topics not loaded yet count as no tests; an empty test list returns false from the
        // loop; a single test always counts as not failed.
        for (index in 0 until testList.size) {
            // The loop stops at the first test with STATUS_FAILED, so the result is true as soon
            // as any test in the list failed.
            anyFailedTest =
                testList[index].test?.status == Test.STATUS_FAILED
            if (anyFailedTest) break
        }
        return anyFailedTest
    }

    fun fetchGlobalLessonSearch() {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = courseRepo.getGlobalLessonSearch()
            if (handleResult(result)) {
                result.get()?.let {
                    filterDisableLessons(it)
                }
            }
        }
    }

    /**
     * Replaces each result's lessons in place with the filtered list, sets each remaining lesson's
     * subscriptionStatus from its result, then posts the same list object.
     */
    private fun filterDisableLessons(searchResults: List<GlobalLessonSearchResult>) {
        for (index in searchResults.indices) {
            val searchResult = searchResults[index]
            searchResults[index].lessons =
                searchResult.lessons?.filterOutDisabled()?.map {
//                    Explicitly set the subscription status
                    it.subscriptionStatus = searchResult.subscriptionStatus
                    it
                }
        }
        globalLessonSearch.postValue(searchResults)
    }

    /**
     * Takes the lesson id from the bundle being built, while isCurrentLessonLastAssessment uses
     * the stored lessonID; both compare against the id captured by fetchLessons.
     */
    private fun isLessonLastAssessment(lessonID: String?): Boolean {
        return lastAssessmentID == lessonID
    }

    fun isCurrentLessonLastAssessment(): Boolean {
        return lessonID == lastAssessmentID
    }

    /**
     * Reads the filtered lessonsList, so it checks the last Assessment lesson still in that list,
     * and returns false when no lessons are loaded or none is an Assessment.
     */
    fun isLastAssessmentAvailable() : Boolean {
        val lesson = lessonsList.value?.let { it.getLastAssessment() }
        return lesson?.isAvailable() ?: false
    }

    /**
     * The listener gets passwordAutoGen false when handleResult rejects an ErrorResult that still
     * carries a user, and true when a user comes back otherwise; with no user it is not called.
     */
    fun attemptGuest(listener: (passwordAutoGen: Boolean, User) -> Unit) {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = session.guestSignUp()
            if (!handleResult(result) && result is ErrorResult) {
                result.get()?.user?.let { listener(false, it) }
                return@launch
            }
            result.get()?.user?.let { listener(true, it) }
        }
    }

    /**
     * On success a copy of the returned status is set into the shared energyBarManger, and the
     * manager itself is posted so observers read its updated state.
     */
    fun refreshEnergyBar() {
        state.postValue(BaseState.Loading)
        viewModelScope.launch {
            val result = energyBarManger.refreshEnergyStatus()
            if (!handleResult(result) && result is ErrorResult) {
                return@launch
            }
            result.get()?.let {
                //notify observers
                energyBarManger.set(it.copy())
                energyBarMangerValue.postValue(energyBarManger)
            }
        }
    }
}

/**
 * Returns the id of the last Assessment lesson in list order, or an empty string for a null list
 * or one with no Assessment lesson.
 */
private fun List<Lesson>?.getLastAssessmentID(): String {
    return getLastAssessment()?.id ?: ""
}

private fun List<Lesson>?.getLastAssessment(): Lesson? {
    return this?.lastOrNull { it.type == LessonType.Assessment }
}
