/*
 * Backend stand-in (not the real backend): the request/response plumbing of the local server that
 * replaces the app's backend in tests and in the start command. Routes are matched by verb and path
 * segments; JSON goes in and out as plain maps and lists through Moshi; multipart bodies are split
 * into their parts.
 */
package stubs.backend

import com.squareup.moshi.Moshi
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

internal object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java)

    /** Whole numbers come back as Long, so they are written back without a fraction. */
    fun parse(text: String): Any? = if (text.isBlank()) null else whole(adapter.fromJson(text))

    private fun whole(value: Any?): Any? = when (value) {
        is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong() else value
        is Map<*, *> -> value.mapValues { whole(it.value) }
        is List<*> -> value.map { whole(it) }
        else -> value
    }

    /** Null map values are left out, as the app's own Moshi does. */
    fun write(value: Any?): String = adapter.toJson(value)
}

/** Thrown by a handler to answer with an error status; the message goes into the JSON body. */
internal class Refusal(val code: Int, message: String) : Exception(message)

/** One incoming request, with its path parameters and, on Bearer routes, the signed-in account. */
internal class Call(val request: RecordedRequest, val params: Map<String, String>) {
    var account: Account? = null

    /** The JSON body as parsed (a map, a list, ...), or null. */
    val json: Any? by lazy { runCatching { Json.parse(request.body.clone().readUtf8()) }.getOrNull() }

    val body: Map<*, *> get() = json as? Map<*, *> ?: emptyMap<String, Any>()

    /** The parts of a multipart/form-data body, by name (empty for other bodies). */
    val parts: Map<String, Part> by lazy { Part.split(request) }

    fun query(name: String): String? = HttpUrl.parse("https://backend.invalid" + request.path)?.queryParameter(name)?.trim()?.ifEmpty { null }

    fun bearer(): String? = request.getHeader("Authorization")
        ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }

    /** A non-blank string field of the JSON body, or 400. */
    fun field(name: String): String = optional(name) ?: throw Refusal(400, "Missing $name")

    fun optional(name: String): String? = (body[name] as? String)?.trim()?.ifEmpty { null }

    fun user(): Account = account ?: throw Refusal(401, "Unauthorized")
}

/** One part of a multipart body: its file name (for files) and its bytes. */
internal class Part(val fileName: String?, val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8)

    companion object {
        fun split(request: RecordedRequest): Map<String, Part> {
            val type = request.getHeader("Content-Type") ?: return emptyMap()
            val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1) ?: return emptyMap()
            val data = request.body.clone().readByteArray()
            val delimiter = "--$boundary".toByteArray()
            val parts = HashMap<String, Part>()
            var start = indexOf(data, delimiter, 0)
            while (start >= 0) {
                val headerStart = start + delimiter.size + 2 // past the CRLF after the delimiter
                val next = indexOf(data, delimiter, headerStart)
                if (next < 0) break
                val headerEnd = indexOf(data, "\r\n\r\n".toByteArray(), headerStart)
                if (headerEnd in 0 until next) {
                    val headers = String(data, headerStart, headerEnd - headerStart, Charsets.UTF_8)
                    val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
                    val name = Regex("[; ]name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    val file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    // The part's bytes end before the CRLF that precedes the next delimiter.
                    if (name != null) parts[name] = Part(file, data.copyOfRange(headerEnd + 4, maxOf(headerEnd + 4, next - 2)))
                }
                start = next
            }
            return parts
        }

        private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
            outer@ for (i in from..data.size - pattern.size) {
                for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

internal class Route(
    val method: String,
    pattern: String,
    val bearer: Boolean,
    val handle: (Call) -> Any?
) {
    private val parts = pattern.split('/')

    /** The path parameters when the segments match, else null. */
    fun match(segments: List<String>): Map<String, String>? {
        if (segments.size != parts.size) return null
        val params = HashMap<String, String>()
        for ((part, segment) in parts.zip(segments)) {
            if (part.startsWith("{")) params[part.trim('{', '}')] = segment
            else if (part != segment) return null
        }
        return params
    }
}

internal fun json(code: Int, value: Any?): MockResponse = MockResponse()
    .setStatus("HTTP/1.1 $code ${reason(code)}")
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(Json.write(value))

internal fun bytes(data: ByteArray, type: String): MockResponse = MockResponse()
    .setStatus("HTTP/1.1 200 OK")
    .setHeader("Content-Type", type)
    .setBody(Buffer().write(data))

private fun reason(code: Int) = when (code) {
    200 -> "OK"
    400 -> "Bad Request"
    401 -> "Unauthorized"
    403 -> "Forbidden"
    404 -> "Not Found"
    405 -> "Method Not Allowed"
    409 -> "Conflict"
    410 -> "Gone"
    // 456 and 457 are not standard HTTP codes, so these reason phrases are this stub's own.
    456 -> "Account Locked"
    457 -> "Wrong Password"
    else -> "Error"
}
