/*
 * Serves course, lesson, topic and search data as Result values, sending each real request through
 * executeForResponse from the authenticated base class with an identity mapper and a lambda that
 * calls CourseService. When mock is true, getCourses and getLessons skip the service and return
 * generated lists wrapped in Success. getTopics and getGlobalLessonSearch have no such branch and
 * always use the service. The flag starts false and this class never changes it.
 */
package com.norvofen.arabits.dashboard.network

import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.BaseAuthenticatedRepository
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.base.utils.getRandomBoolean
import com.norvofen.arabits.dashboard.model.Course
import com.norvofen.arabits.dashboard.model.GlobalLessonSearchResult
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.LessonType
import com.norvofen.arabits.dashboard.model.SubscriptionStatus
import com.norvofen.arabits.dashboard.model.activity.TopicsListResponse

class CourseRepository(
    private val courseService: CourseService,
    sessionController: SessionController,
    connectionUtil: DetectConnection
) : BaseAuthenticatedRepository(sessionController, connectionUtil) {

    // When set, courses and lessons are generated locally instead of fetched
    private var mock = false

    suspend fun getCourses(): Result<List<Course>> {
        if (mock) {
            // The range 0..40 is inclusive, so 41 courses are built, with ids CourseID0 through
            // CourseID40; isEnabled is random, so two mock calls can differ.
            return Success((0..40).map {
                Course(
                    id = "CourseID$it",
                    isEnabled = getRandomBoolean(),
                    courseStatus = Course.CourseStatus.ACTIVE,
                    nameEn = "Lesson # $it",
                    nameAr = "درس $it",
                    description = "Lesson Description # $it",
                    thumbnail = "/courses/Foundation/thumbnails/foundation.png",
                    subscriptionStatus = SubscriptionStatus.Active,
                    isPreviewEnabled = true
                )
            })
        } else {
            // The { it } mapper hands the decoded list on unchanged as the Result payload.
            return executeForResponse({ it }, { courseService.getCoursesAsync() })
        }
    }

    /**
     * courseID is only used on the network path; the mock branch ignores it and returns the same
     * 41 lessons for any course.
     */
    suspend fun getLessons(courseID: String): Result<List<Lesson>> {
        if (mock) {
            return Success((0..40).map {
                // status cycles 0 to 4 through it % 5, so lesson 7 gets status 2 and lesson 10
                // gets status 0, while every mock lesson is enabled, active and not premium.
                Lesson(
                    id = it.toString(),
                    name = "Lesson # $it",
                    subText = "درس $it",
                    description = "Lesson Description # $it",
                    status = it % 5,
                    type = LessonType.Learn,
                    subscriptionStatus = SubscriptionStatus.Active,
                    isEnabled = true,
                    isPremium = false
                )
            })
        } else {
            return executeForResponse({ it }, { courseService.getLessonsAsync(courseID) })
        }
    }

    /**
     * Both ids go straight into the request path, with no check for empty values here.
     */
    suspend fun getTopics(courseID: String, lessonID: String): Result<TopicsListResponse> {
        return executeForResponse(
            { it },
            { courseService.getTopicsAsync(courseID, lessonID) })
    }

    suspend fun getGlobalLessonSearch(): Result<List<GlobalLessonSearchResult>> {
        return executeForResponse(
            { it },
            { courseService.getGlobalSearch() })
    }
}
