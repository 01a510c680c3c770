/*
 * Backend stand-in (not the real backend): the questions of each bit (data/bits.json, for the
 * topics of data/courses.json) and the learner's work on them. Fetching a bit issues a ticket;
 * each answer is checked against the data (choices against the correct options, matches and blanks
 * against their order, a test's spoken answers against the learner's last pronunciation score, a
 * guided conversation by whether it was talked to its end; an arrangement, whose order the app does
 * not send, and a word said for practice by the app's verdict: the isCorrect sent with the answer,
 * which the bit's score then keeps), a wrong one taking energy; the finished bit is scored, the
 * topic's progress saved, and its results and skills kept for the results screens.
 */
package stubs.backend

import java.io.File
import java.security.SecureRandom

internal class BitData(val id: String, val mini: Boolean, val questions: List<Map<*, *>>)

/** One answered question of a finished bit, as the history shows it. */
internal class Entry(val question: Map<String, Any?>, val answers: List<String>, val status: Int, val progress: Map<*, *>)

/** The last finished bit of a topic. */
internal class BitResult(val topic: TopicData, val score: Int, val total: Int, val skills: List<Map<String, Any>>, val entries: List<Entry>)

internal class Bits(
    private val skills: Map<*, *>,
    private val bits: Map<String, BitData>,
    private val catalogue: Catalogue,
    private val meter: EnergyMeter,
    private val recognition: Recognition,
    private val talks: Talks
) {
    private class Ticket(
        val id: String, val account: Account, val course: CourseData, val lesson: LessonData, val topic: TopicData, val bit: BitData
    ) {
        /** The app's verdict (isCorrect) sent with each question's last answer, by qId. */
        val verdicts = HashMap<String, Boolean>()
    }

    private val tickets = HashMap<String, Ticket>()
    private val results = HashMap<Account, HashMap<String, BitResult>>()
    private val random = SecureRandom()

    fun routes() = listOf(
        Route("GET", "dashboard/me/courses/{courseID}/lessons/{lessonID}/topics/{topicID}/bits/{bitId}/questions", true, ::questions),
        Route("POST", "dashboard/submit/answer", true, ::answer),
        Route("POST", "dashboard/me/progress/{ticket_id}", true, ::progress),
        Route("GET", "dashboard/me/{activity_id}/resultSummary", true) { call ->
            val result = result(call)
            mapOf(
                "activityId" to result.topic.id, "activityType" to result.topic.kind, "score" to result.score,
                "total" to result.total, "skillMap" to result.skills, "type" to (result.topic.fields["testType"] ?: "practice")
            )
        },
        Route("GET", "dashboard/me/{activity_id}/history", true) { call ->
            mapOf("questions" to result(call).entries.map { entry ->
                entry.question + mapOf(
                    "status" to entry.status, "answers" to entry.answers, "answersStatus" to entry.status,
                    "predictedPhonemeMapping" to entry.progress["predictedPhonemeMapping"],
                    "actualPhonemeMapping" to entry.progress["actualPhonemeMapping"],
                    "accuracy" to entry.progress["accuracy"]
                )
            })
        },
        Route("POST", "dashboard/me/{topicID}/reinforcementQuestions", true) { call ->
            val (_, topic) = catalogue.topic(call.params.getValue("topicID")) ?: throw Refusal(404, "No such topic")
            val wanted = (call.json as? List<*>)?.map { it.toString() } ?: throw Refusal(400, "Expected a list of question ids")
            // The topic's own bits first, then any other bit.
            val order = topic.bits.mapNotNull { bits[it] } + bits.values
            wanted.distinct().mapNotNull { qId ->
                order.firstNotNullOfOrNull { bit -> bit.questions.firstOrNull { it["qId"] == qId }?.let { wire(bit, it) } }
            }
        }
    )

    /** The last finished bit of the topic for the account, for tests. */
    fun result(account: Account, topicId: String): BitResult? = results[account]?.get(topicId)

    private fun questions(call: Call): Any {
        val account = call.user()
        val p = call.params
        val (course, lesson, topic) = catalogue.locate(p.getValue("courseID"), p.getValue("lessonID"), p.getValue("topicID"))
        if (catalogue.lessonStatus(course, lesson, account) == Catalogue.LOCKED) throw Refusal(403, "Lesson locked")
        if (catalogue.topicStatus(lesson, topic, account) == Catalogue.LOCKED) throw Refusal(403, "Topic locked")
        val index = topic.bits.indexOf(p.getValue("bitId"))
        if (index < 0) throw Refusal(404, "No such bit")
        // Bits open in order: the next one opens when the one before is finished.
        if (index > (account.progress[topic.id]?.completedBits ?: 0)) throw Refusal(403, "Bit locked")
        val bit = bits.getValue(topic.bits[index])
        val ticket = Ticket(hex(12), account, course, lesson, topic, bit)
        tickets[ticket.id] = ticket
        val progress = account.progress.getOrPut(topic.id) { TopicProgress(Catalogue.IN_PROGRESS, 0) }
        progress.bitInProgress = true
        return mapOf(
            "ticketId" to ticket.id,
            "data" to mapOf(
                "id" to bit.id, "status" to progress.status, "topicId" to topic.id, "lessonId" to lesson.id,
                "isMiniBit" to bit.mini, "courseId" to course.id, "topicType" to topic.kind,
                "questions" to bit.questions.map { wire(bit, it) }
            )
        )
    }

    private fun answer(call: Call): Any {
        val ticket = ticket(call, call.field("ticketId"))
        if (call.field("topicId") != ticket.topic.id || call.field("bitId") != ticket.bit.id) throw Refusal(400, "Not this ticket's bit")
        val question = question(ticket, call.field("questionId"))
        val answers = (call.body["answers"] as? List<*>)?.map { (it as? Map<*, *>)?.get("id").toString() }
            ?: throw Refusal(400, "Missing answers")
        val verdict = call.body["isCorrect"] == true
        ticket.verdicts[call.field("questionId")] = verdict
        val correct = judge(ticket.account, question, answers, verdict)
        val decrement = !correct && meter.take(ticket.account)
        return mapOf("correct" to correct, "decrement" to decrement, "error" to "")
    }

    private fun progress(call: Call): Any {
        val ticket = ticket(call, call.params.getValue("ticket_id"))
        val account = ticket.account
        val topic = ticket.topic
        if (call.field("id") != ticket.bit.id || call.field("topicId") != topic.id) throw Refusal(400, "Not this ticket's bit")
        // Newest attempts come first: an improvement round is sent before the first round.
        val attempts = (call.body["data"] as? List<*>).orEmpty().map { it as? Map<*, *> ?: throw Refusal(400, "Bad data") }.map { entry ->
            val qId = entry["qId"]?.toString() ?: throw Refusal(400, "Missing qId")
            val question = question(ticket, qId)
            val answers = (entry["answers"] as? List<*>)?.map { it.toString() } ?: throw Refusal(400, "Missing answers")
            // The app's verdict: the isCorrect it sent with the answer, else the status.
            val correct = judge(account, question, answers, ticket.verdicts[qId] ?: ((entry["status"] as? Number)?.toInt() == CORRECT))
            val status = if (TIMEOUT_OPTION in answers) TIMEOUT else if (correct) CORRECT else WRONG
            Triple(question, Entry(wire(ticket.bit, question), answers, status, entry), correct)
        }
        val scored = ticket.bit.questions.filter { scored(it) }
        val right = scored.filter { q -> attempts.any { it.first === q && it.third } }
        val firstWrong = scored.count { q -> attempts.lastOrNull { it.first === q }?.third != true }
        val skillMap = scored.flatMap { q -> (q["skills"] as List<*>).map { it.toString() to (q in right) } }
            .groupBy({ it.first }, { it.second })
            .map { (code, marks) ->
                mapOf("skillCode" to code, "skillName" to (skills[code] ?: code), "score" to marks.count { it }, "total" to marks.size)
            }

        val progress = account.progress.getOrPut(topic.id) { TopicProgress(Catalogue.IN_PROGRESS, 0) }
        val index = topic.bits.indexOf(ticket.bit.id)
        progress.completedBits = maxOf(progress.completedBits, index + 1)
        progress.bitInProgress = false
        val finished = progress.completedBits >= topic.bits.size
        progress.status = when {
            !finished -> if (progress.status in Catalogue.FINISHED) progress.status else Catalogue.IN_PROGRESS
            topic.kind != "test" -> Catalogue.PASSED
            scored.isNotEmpty() && right.size >= PASS_SHARE * scored.size -> Catalogue.PASSED
            else -> Catalogue.FAILED
        }
        tickets.remove(ticket.id)
        // The history shows each answered question once, with its latest attempt, in the bit's order.
        val latest = ticket.bit.questions.mapNotNull { q -> attempts.firstOrNull { it.first === q }?.second }
        results.getOrPut(account) { HashMap() }[topic.id] = BitResult(topic, right.size, scored.size, skillMap, latest)
        return mapOf(
            "topicId" to topic.id, "score" to right.size, "total" to scored.size, "status" to progress.status,
            "topicType" to topic.kind, "totalBits" to topic.bits.size, "totalCompletedBits" to progress.completedBits,
            "skillMap" to skillMap, "nextBitId" to topic.bits.getOrNull(index + 1),
            "wrongPercentage" to if (scored.isEmpty()) 0.0 else firstWrong * 100.0 / scored.size
        )
    }

    private fun result(call: Call) = results[call.user()]?.get(call.params.getValue("activity_id"))
        ?: throw Refusal(404, "No results for this topic")

    private fun ticket(call: Call, id: String) =
        tickets[id]?.takeIf { it.account === call.user() } ?: throw Refusal(404, "No such ticket")

    /** A question of the ticket's topic (an improvement round may bring in another bit's). */
    private fun question(ticket: Ticket, qId: String): Map<*, *> =
        (listOf(ticket.bit) + ticket.topic.bits.mapNotNull { bits[it] } + bits.values).asSequence()
            .flatMap { it.questions.asSequence() }.firstOrNull { it["qId"] == qId } ?: throw Refusal(400, "No question $qId here")

    /** Whether the answer (option ids) to the question is right; see the file's head. */
    private fun judge(account: Account, question: Map<*, *>, answers: List<String>, appVerdict: Boolean): Boolean {
        if (TIMEOUT_OPTION in answers || answers.isEmpty()) return false
        val options = (question["options"] as List<*>).map { it as Map<*, *> }
        val ids = options.map { it["id"] as String }
        return when (question["type"]) {
            "MCQ", "Compare", "Understand", "ConversationQuestion", "ParagraphQuestion" ->
                answers.toSet() == options.filter { it["is_correct"] == true }.map { it["id"] }.toSet()
            "Dragdrop4x1", "Dragdrop4x4" -> answers == ids
            "FillInTheBlanks" -> {
                val blanks = ((question["question"] as Map<*, *>)["description"] as String).count { it == '#' }
                answers.size == blanks && answers.withIndex().all { (i, id) ->
                    (options.firstOrNull { it["id"] == id }?.get("order_id") as Number?)?.toInt() == i
                }
            }
            "Rearrange", "RearrangeWords", "RearrangeLetters", "Order", "Pronunciation", "ListenPronounce" ->
                answers.toSet() == ids.toSet() && appVerdict
            "PronunciationQuestion" -> {
                val target = options.first()
                val text = (target["diacritized_value"] ?: target["value"]) as String
                answers.contains(target["id"]) && (recognition.score(account, text) ?: 0f) >= Recognition.PASS
            }
            "GuidedConversation" -> talks.completed(account, question["sttUrl"] as String?)
            // Presented items (cards, listening, reading, writing) are answered by being seen.
            else -> answers.all { it == DUMMY_OPTION || it in ids }
        }
    }

    /** Questions that test the learner; the rest are learning items, left out of the score. */
    private fun scored(question: Map<*, *>) = question["type"] !in LEARNING

    /** A question as the app reads it: ids added, asset paths as typed URLs. */
    private fun wire(bit: BitData, question: Map<*, *>): Map<String, Any?> {
        val content = question["question"] as Map<*, *>
        return mapOf(
            "_id" to "${bit.id}.${question["qId"]}",
            "qId" to question["qId"],
            "question" to mapOf("value" to content["value"], "description" to content["description"], "assets" to assets(content)),
            "sttUrl" to question["sttUrl"],
            "type" to question["type"],
            "options" to (question["options"] as List<*>).map { it as Map<*, *> }.map { it + mapOf("assets" to assets(it)) },
            "skills" to question["skills"],
            "dependentQuestions" to question["dependentQuestions"]
        )
    }

    private fun assets(holder: Map<*, *>) = (holder["assets"] as List<*>).map { Talks.asset(it as String) }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    companion object {
        const val DUMMY_OPTION = "DUMMYOPTIONID"
        const val TIMEOUT_OPTION = "DUMMYTIMEOUTOPTIONID"
        /** Answer statuses: 1 correct, 2 wrong, 3 timed out. */
        const val CORRECT = 1
        const val WRONG = 2
        const val TIMEOUT = 3
        /** A test is passed with 60% of its questions right. */
        const val PASS_SHARE = 0.6
        val LEARNING = setOf(
            "ListenAll", "Listen", "Write", "Pronunciation", "Learn", "Rearrange", "ListenPronounce", "Cards",
            "Compare", "Understand", "Paragraph", "Conversation", "Memorize", "Order"
        )

        /** Reads the bits and checks that every topic's bits, content files and linked texts exist. */
        fun load(file: File, content: File, catalogue: Catalogue, meter: EnergyMeter, recognition: Recognition, talks: Talks): Bits {
            val root = Json.parse(file.readText()) as Map<*, *>
            val bits = (root["bits"] as Map<*, *>).entries.associate { (id, b) ->
                b as Map<*, *>
                id as String to BitData(id, b["mini"] == true, (b["questions"] as List<*>).map { it as Map<*, *> })
            }
            for (course in catalogue.courses) for (lesson in course.lessons) for (topic in lesson.topics) for (id in topic.bits) {
                val bit = bits[id] ?: throw IllegalStateException("No questions for $id")
                for (q in bit.questions) {
                    val paths = ((q["question"] as Map<*, *>)["assets"] as List<*>) +
                        (q["options"] as List<*>).flatMap { (it as Map<*, *>)["assets"] as List<*> }
                    for (path in paths.map { it as String }) check(when {
                        path.startsWith("conversations/") -> talks.hasConversation(path.substringAfter('/'))
                        path.startsWith("paragraphs/") -> talks.hasParagraph(path.substringAfter('/'))
                        else -> File(content, path).isFile
                    }) { "$id: no $path" }
                    (q["sttUrl"] as String?)?.let { check(talks.hasScript(it)) { "$id: no conversation $it" } }
                }
            }
            return Bits(root["skills"] as Map<*, *>, bits, catalogue, meter, recognition, talks)
        }
    }
}
