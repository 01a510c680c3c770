/*
 * Backend stand-in (not the real backend): the course catalogue read from data/courses.json and the
 * dashboard endpoints (courses, lessons, topics, lessons across courses). Every status is worked out
 * for the signed-in account from the catalogue and the account's topic progress.
 */
package stubs.backend

import java.io.File

internal class TopicData(val id: String, val kind: String, val fields: Map<*, *>, val bits: List<String>)

internal class LessonData(
    val id: String, val type: String, val premium: Boolean, val enabled: Boolean,
    val fields: Map<*, *>, val topics: List<TopicData>
)

/** visibility: active, locked or hidden. */
internal class CourseData(val id: String, val visibility: String, val fields: Map<*, *>, val lessons: List<LessonData>)

internal class Catalogue(val courses: List<CourseData>) {

    fun routes() = listOf(
        Route("GET", "dashboard/me/courses", true) { call -> courses.map { course(it, call.user()) } },
        Route("GET", "dashboard/me/courses/{courseID}/lessons", true) { call ->
            val course = visibleCourse(call.params.getValue("courseID"))
            course.lessons.map { lesson(course, it, call.user()) }
        },
        Route("GET", "dashboard/me/courses/{courseID}/lessons/{lessonId}/topics", true, ::topics),
        Route("GET", "dashboard/me/coursesLessons", true) { call ->
            courses.filter { it.visibility != "hidden" }.map { course ->
                mapOf(
                    "_id" to course.id,
                    "courseId" to course.id,
                    "nameEn" to course.fields["nameEn"],
                    "nameAr" to course.fields["nameAr"],
                    "description" to (course.fields["description"] ?: ""),
                    "lessons" to course.lessons.map { lesson(course, it, call.user()) },
                    "subscriptionStatus" to call.user().subscription
                )
            }
        }
    )

    private fun visibleCourse(id: String) =
        courses.firstOrNull { it.id == id && it.visibility != "hidden" } ?: throw Refusal(404, "No such course")

    /** The topic at this address of a visible course and enabled lesson, or 404. */
    fun locate(courseId: String, lessonId: String, topicId: String): Triple<CourseData, LessonData, TopicData> {
        val course = visibleCourse(courseId)
        val lesson = course.lessons.firstOrNull { it.id == lessonId && it.enabled } ?: throw Refusal(404, "No such lesson")
        val topic = lesson.topics.firstOrNull { it.id == topicId } ?: throw Refusal(404, "No such topic")
        return Triple(course, lesson, topic)
    }

    /** The lesson and topic with this id, in any course. */
    fun topic(topicId: String): Pair<LessonData, TopicData>? = courses.asSequence().flatMap { it.lessons.asSequence() }
        .flatMap { lesson -> lesson.topics.asSequence().map { lesson to it } }.firstOrNull { it.second.id == topicId }

    private fun course(course: CourseData, account: Account) = mapOf(
        "_id" to course.id,
        "isEnabled" to true,
        "courseStatus" to when (course.visibility) { "hidden" -> "-1"; "locked" -> "0"; else -> "1" },
        "nameEn" to course.fields["nameEn"],
        "nameAr" to course.fields["nameAr"],
        "description" to course.fields["description"],
        "thumbnailUrl" to course.fields["thumbnail"],
        "subscriptionStatus" to account.subscription,
        "isPreviewEnabled" to (course.fields["previewEnabled"] == true)
    )

    private fun lesson(course: CourseData, lesson: LessonData, account: Account) = mapOf(
        "_id" to lesson.id,
        "name" to lesson.fields["name"],
        "info" to lesson.fields["info"],
        "description" to lesson.fields["description"],
        "status" to lessonStatus(course, lesson, account),
        "type" to lesson.type,
        "subscriptionStatus" to if (lesson.premium) account.subscription else "inactive",
        "isEnabled" to lesson.enabled,
        "isPremium" to lesson.premium
    )

    private fun topics(call: Call): Any {
        val course = visibleCourse(call.params.getValue("courseID"))
        val lesson = course.lessons.firstOrNull { it.id == call.params["lessonId"] && it.enabled }
            ?: throw Refusal(404, "No such lesson")
        val account = call.user()
        if (lessonStatus(course, lesson, account) == LOCKED) throw Refusal(403, "Lesson locked")
        return mapOf(
            "_id" to lesson.id,
            "name" to lesson.fields["name"],
            "description" to lesson.fields["description"],
            "type" to lesson.type,
            "topics" to lesson.topics.map { topic ->
                val done = account.progress[topic.id]?.completedBits ?: 0
                val details = topic.fields.filterKeys { it in TOPIC_FIELDS } + mapOf(
                    "totalBits" to topic.bits.size,
                    "totalCompletedBits" to done,
                    "bitId" to topic.bits[if (done < topic.bits.size) done else 0],
                    "thumbnailUrl" to topic.fields["thumbnail"],
                    "colorCode" to topic.fields["color"],
                    "status" to topicStatus(lesson, topic, account),
                    "bitInProgress" to (account.progress[topic.id]?.bitInProgress == true),
                    "activity_type" to topic.fields["activityType"],
                    "type" to topic.fields["testType"],
                    "duration" to (topic.fields["duration"] as? Number)?.toInt()
                )
                mapOf("id" to topic.id, topic.kind to details)
            }
        )
    }

    /** A test opens once every practice before it is finished; practices are always open. */
    fun topicStatus(lesson: LessonData, topic: TopicData, account: Account): Int {
        account.progress[topic.id]?.let { return it.status }
        if (topic.kind == "test") {
            val before = lesson.topics.takeWhile { it !== topic }.filter { it.kind == "practice" }
            if (before.any { topicStatus(lesson, it, account) !in FINISHED }) return LOCKED
        }
        return NOT_STARTED
    }

    /**
     * Disabled lessons are -1; premium lessons stay locked without a paid subscription, and an
     * assessment until every Learn lesson of the course is finished. Otherwise the topics decide:
     * all passed 10, all failed 8, all finished with some failed 9, any begun 2, else 1.
     */
    fun lessonStatus(course: CourseData, lesson: LessonData, account: Account): Int {
        if (!lesson.enabled) return DISABLED
        if (course.visibility == "locked") return LOCKED
        if (lesson.premium && account.tier != "paid") return LOCKED
        if (lesson.type == "Assessment" && course.lessons.any {
                it.enabled && it.type == "Learn" && lessonStatus(course, it, account) !in FINISHED
            }) return LOCKED
        val statuses = lesson.topics.map { topicStatus(lesson, it, account) }
        return when {
            statuses.isEmpty() -> NOT_STARTED
            statuses.all { it == PASSED } -> PASSED
            statuses.all { it == ALL_FAILED } -> ALL_FAILED
            statuses.all { it in FINISHED } -> FAILED
            statuses.any { it == IN_PROGRESS || it in FINISHED } -> IN_PROGRESS
            else -> NOT_STARTED
        }
    }

    companion object {
        const val DISABLED = -1
        const val LOCKED = 0
        const val NOT_STARTED = 1
        const val IN_PROGRESS = 2
        const val ALL_FAILED = 8
        const val FAILED = 9
        const val PASSED = 10
        val FINISHED = setOf(ALL_FAILED, FAILED, PASSED)
        private val TOPIC_FIELDS = setOf("name", "info", "objectiveHeading", "objective")

        fun load(file: File): Catalogue {
            val root = Json.parse(file.readText()) as Map<*, *>
            return Catalogue((root["courses"] as List<*>).map { c ->
                c as Map<*, *>
                CourseData(c["id"] as String, c["visibility"] as String, c, (c["lessons"] as List<*>).map { l ->
                    l as Map<*, *>
                    LessonData(
                        l["id"] as String, l["type"] as String, l["premium"] == true, l["enabled"] != false, l,
                        (l["topics"] as List<*>).map { t ->
                            t as Map<*, *>
                            TopicData(t["id"] as String, t["kind"] as String, t, (t["bits"] as List<*>).map { it as String })
                        })
                })
            })
        }
    }
}
