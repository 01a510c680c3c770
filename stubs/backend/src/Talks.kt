/*
 * Backend stand-in (not the real backend): the conversation and paragraph texts that questions
 * point at, and guided-conversation sessions, from data/conversations.json. In a session the
 * learner picks a reply and records it; the recording is transcribed by the speech stand-in (each
 * word of the reply counts as said when its stretch of the recording is loud enough), and a reply
 * that was heard leads to the partner's next line. The learner may record the reply again until the
 * next recording names that next line. A session ends with a heard reply to which the partner's
 * line offers no replies; sessions idle for 15 minutes expire (404).
 */
package stubs.backend

import java.io.File
import java.util.concurrent.TimeUnit

internal class Talks(private val root: Map<*, *>) {
    private class Session(val id: Int, val account: Account, val name: String, val script: Map<*, *>, var statement: String) {
        /** The line the last heard reply led to; the session moves there when a recording names it. */
        var reached: String? = null
        var finished = false
        var lastActive = System.currentTimeMillis()
    }

    private val conversations = root["conversations"] as Map<*, *>
    private val paragraphs = root["paragraphs"] as Map<*, *>
    private val guided = root["guided"] as Map<*, *>
    private val sessions = HashMap<Int, Session>()
    /** The guided conversations each account has talked through to the end. */
    private val completed = HashMap<Account, MutableSet<String>>()
    private var nextSession = 1

    fun routes() = listOf(
        Route("GET", "conversations/{id}", true) { call ->
            val lines = conversations[call.params["id"]] as List<*>? ?: throw Refusal(404, "No such conversation")
            lines.map { it as Map<*, *> }.map {
                mapOf(
                    "align" to it["align"], "text_ar" to it["text_ar"], "text_en" to it["text_en"],
                    "assets" to listOf(asset(it["audio"] as String), asset(it["avatar"] as String))
                )
            }
        },
        Route("GET", "paragraphs/{id}", true) { call ->
            mapOf("paragraph" to (paragraphs[call.params["id"]] ?: throw Refusal(404, "No such paragraph")))
        },
        Route("POST", "conversations/{script}/start", true) { call ->
            val name = call.params.getValue("script")
            val script = guided[name] as Map<*, *>? ?: throw Refusal(404, "No such conversation")
            val session = Session(nextSession++, call.user(), name, script, script["start"] as String)
            sessions[session.id] = session
            reply(session, statement(session, session.statement, 0)) + mapOf("avatars" to script["avatars"])
        },
        Route("POST", "conversations/sessions/{id}/submit", true, ::submit),
        Route("POST", "conversations/sessions/{id}/finish", true) { call ->
            val session = session(call)
            sessions.remove(session.id)
            mapOf("_id" to session.script["id"], "sessionId" to session.id, "result" to mapOf("status" to if (session.finished) 1 else 0))
        }
    )

    /** Whether the account has talked a guided conversation, started at this path, to its end. */
    fun completed(account: Account, startPath: String?): Boolean =
        startPath != null && completed[account].orEmpty().any { startPath.trim() == "/$it/start" }

    fun hasConversation(id: String) = conversations.containsKey(id)
    fun hasParagraph(id: String) = paragraphs.containsKey(id)
    fun hasScript(startPath: String) = guided.keys.any { startPath == "/$it/start" }

    private fun submit(call: Call): Any {
        val session = session(call)
        call.query("statementId")?.let {
            if (it == session.reached) session.statement = it
            else if (it != session.statement) throw Refusal(400, "Not the current statement")
        }
        session.reached = null
        val current = statements(session)[session.statement] as Map<*, *>
        val optionId = call.query("optionId") ?: throw Refusal(400, "Missing optionId")
        val option = (current["options"] as List<*>).map { it as Map<*, *> }.firstOrNull { it["_id"] == optionId }
            ?: throw Refusal(400, "No such reply")
        val recording = call.parts["audioFile"] ?: throw Refusal(400, "Missing audioFile")
        val words = (option["text_ar"] as String).split(' ').filter { it.isNotBlank() }
        val heard = Recognition.heard(recording.bytes, words.size) ?: throw Refusal(400, "The recording is no 16-bit PCM WAV")
        if (heard.none { it }) {
            // Nothing was said: the same line waits for another try.
            return reply(session, statement(session, session.statement, 0)) +
                mapOf("predicted" to mapOf("text" to "", "segments" to emptyList<Any>(), "wavFile" to ""))
        }
        val predicted = mapOf(
            "text" to words.filterIndexed { i, _ -> heard[i] }.joinToString(" "),
            "segments" to words.mapIndexed { i, word ->
                mapOf("text" to word, "color" to if (heard[i]) SAID else MISSED, "correctness" to if (heard[i]) 1 else 0)
            },
            "wavFile" to ""
        )
        val reached = option["next"] as String
        session.reached = reached
        val last = ((statements(session)[reached] as Map<*, *>)["options"] as List<*>).isEmpty()
        if (last) {
            session.finished = true
            completed.getOrPut(session.account) { HashSet() } += session.name
        }
        return reply(session, statement(session, reached, optionId.toInt())) + mapOf("predicted" to predicted) +
            if (last) mapOf("result" to mapOf("status" to 1)) else emptyMap()
    }

    private fun session(call: Call): Session {
        val id = call.params.getValue("id").toIntOrNull()
        val session = sessions[id]?.takeIf { it.account === call.user() } ?: throw Refusal(404, "Session expired")
        if (System.currentTimeMillis() - session.lastActive > TimeUnit.MINUTES.toMillis(15)) {
            sessions.remove(session.id)
            throw Refusal(404, "Session expired")
        }
        session.lastActive = System.currentTimeMillis()
        return session
    }

    private fun statements(session: Session) = session.script["statements"] as Map<*, *>

    private fun statement(session: Session, id: String, inReplyTo: Int): Map<String, Any?> {
        val line = statements(session)[id] as Map<*, *>
        return mapOf(
            "body" to mapOf("_id" to id, "text_ar" to line["text_ar"], "text_en" to line["text_en"], "audioUri" to "/" + line["audio"]),
            "options" to (line["options"] as List<*>).map { it as Map<*, *> }.map {
                mapOf("_id" to it["_id"], "text_ar" to it["text_ar"], "text_en" to it["text_en"], "audioUri" to "/" + it["audio"])
            },
            "inReplyToOptionId" to inReplyTo
        )
    }

    private fun reply(session: Session, statement: Map<String, Any?>) = mapOf(
        "_id" to session.script["id"],
        "sessionId" to session.id,
        "submitRecordingUri" to "/sessions/${session.id}/submit",
        "finishSessionUri" to "/sessions/${session.id}/finish",
        "nextStatement" to statement
    )

    companion object {
        private const val SAID = "#3FA66B"
        private const val MISSED = "#D9534F"

        fun asset(path: String) = mapOf("url" to "/$path", "type" to path.substringAfterLast('.', "json"))

        fun load(file: File) = Talks(Json.parse(file.readText()) as Map<*, *>)
    }
}
