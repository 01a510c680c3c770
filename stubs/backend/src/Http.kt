/*
 * Backend stand-in (not the real backend): the request/response plumbing of the local server that
 * replaces the app's backend in tests and in the start command. Routes are matched by verb and path
 * segments; JSON goes in and out as plain maps and lists through Moshi.
 */
package stubs.backend

import com.squareup.moshi.Moshi
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

internal object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java)

    fun parse(text: String): Any? = if (text.isBlank()) null else adapter.fromJson(text)

    /** Null map values are left out, as the app's own Moshi does. */
    fun write(value: Any?): String = adapter.toJson(value)
}

/** Thrown by a handler to answer with an error status; the message goes into the JSON body. */
internal class Refusal(val code: Int, message: String) : Exception(message)

/** One incoming request, with its path parameters and, on Bearer routes, the signed-in account. */
internal class Call(val request: RecordedRequest, val params: Map<String, String>) {
    var account: Account? = null

    val body: Map<*, *> by lazy {
        val text = request.body.clone().readUtf8()
        runCatching { Json.parse(text) }.getOrNull() as? Map<*, *> ?: emptyMap<String, Any>()
    }

    fun bearer(): String? = request.getHeader("Authorization")
        ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }

    /** A non-blank string field of the JSON body, or 400. */
    fun field(name: String): String = optional(name) ?: throw Refusal(400, "Missing $name")

    fun optional(name: String): String? = (body[name] as? String)?.trim()?.ifEmpty { null }

    fun user(): Account = account ?: throw Refusal(401, "Unauthorized")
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
    456 -> "Account Locked"
    else -> "Error"
}
