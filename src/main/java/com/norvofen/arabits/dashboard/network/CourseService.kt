/*
 * Declares the Retrofit GET endpoints used by CourseRepository, all under dashboard/me relative to
 * the client's base URL. Each returns a Deferred, so the Retrofit instance needs a call adapter
 * able to produce Deferred; {courseID} and {lessonId} are filled from the @Path parameters.
 */
package com.norvofen.arabits.dashboard.network

import com.norvofen.arabits.dashboard.model.Course
import com.norvofen.arabits.dashboard.model.GlobalLessonSearchResult
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.activity.TopicsListResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface CourseService {

    @GET("dashboard/me/courses")
    fun getCoursesAsync(): Deferred<List<Course>>

    @GET("dashboard/me/courses/{courseID}/lessons")
    fun getLessonsAsync(@Path("courseID") courseID: String): Deferred<List<Lesson>>

    @GET("dashboard/me/courses/{courseID}/lessons/{lessonId}/topics")
    fun getTopicsAsync(
        @Path("courseID") courseID: String,
        @Path("lessonId") lessonId: String
    ): Deferred<TopicsListResponse>

    /**
     * Takes no path parameters, so one request returns the whole search list.
     */
    @GET("dashboard/me/coursesLessons")
    fun getGlobalSearch(): Deferred<List<GlobalLessonSearchResult>>
}
