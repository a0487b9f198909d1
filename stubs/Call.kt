// Stand-in for the school server (not the real one): one request as a route handler sees it.
package com.caltemex.stub

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import java.net.URLDecoder

/** Thrown by [Call.error]; the server turns it into `{"detail": message}` with the status. */
class StubHttpError(val status: Int, message: String) : RuntimeException(message)

class Call(
    val exchange: HttpExchange,
    private val store: Store,
    private val pathParams: Map<String, String>,
    /** The session behind the request, null on a public route called without one. */
    val session: StubServer.Session?,
) {
    /** The authenticated account row; the server answers 401 before a non-public handler runs without one. */
    val user: Row get() = session?.let { store.byId("users", it.userId) } ?: throw StubHttpError(401, "ابتدا وارد شوید.")

    /** The session's active school (null for an account with no school, such as the super_admin). */
    val schoolId: Int? get() = session?.schoolId

    /** The account's membership in the active school, if it has one. */
    val membership: Row? get() = schoolId?.let { sid -> store.first("memberships", "user_id" to user.int("id"), "school_id" to sid) }

    /** The role in the active school: the membership's role, else the account's own role. */
    val role: String get() = membership?.str("role") ?: user.str("role").orEmpty()

    /** A linked row id (linked_teacher_id, linked_parent_id, linked_student_id) for the active school. */
    fun linkedId(column: String): Int? = membership?.int(column) ?: user.int(column)

    /** Refuses (403) a caller whose role in the active school is none of [roles]. */
    fun requireRole(vararg roles: String) {
        if (role !in roles) error(403, "دسترسی به این بخش برای نقش شما مجاز نیست.")
    }

    /** The active school, or 400 when the session has none. */
    fun requireSchool(): Int = schoolId ?: error(400, "ابتدا مدرسه را انتخاب کنید.")

    fun param(name: String): String = pathParams[name] ?: throw StubHttpError(400, "پارامتر $name موجود نیست.")

    fun paramInt(name: String): Int = param(name).toIntOrNull() ?: throw StubHttpError(400, "شناسه نامعتبر است.")

    fun query(name: String): String? = queryParams[name]

    private val queryParams: Map<String, String> by lazy { parseForm(exchange.requestURI.rawQuery.orEmpty()) }

    private val rawBody: ByteArray by lazy { exchange.requestBody.readBytes() }

    private val contentType: String get() = exchange.requestHeaders.getFirst("Content-Type").orEmpty()

    /** The JSON body; an empty or non-JSON body reads as an empty object. */
    val body: JsonObject by lazy {
        if (rawBody.isEmpty() || !contentType.contains("json")) JsonObject(emptyMap())
        else try {
            Json.parseToJsonElement(rawBody.toString(Charsets.UTF_8)) as? JsonObject
                ?: throw StubHttpError(400, "بدنهٔ درخواست باید یک شیء JSON باشد.")
        } catch (e: IllegalArgumentException) {
            throw StubHttpError(400, "بدنهٔ درخواست JSON معتبر نیست.")
        }
    }

    fun bodyString(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull

    fun bodyInt(key: String): Int? = (body[key] as? JsonPrimitive)?.let { it.intOrNull ?: it.contentOrNull?.trim()?.toIntOrNull() }

    /** An uploaded file of a multipart/form-data body. */
    class FilePart(val filename: String, val contentType: String, val bytes: ByteArray)

    private val multipart: Pair<Map<String, String>, Map<String, FilePart>> by lazy { parseMultipart() }

    /** Text fields of a multipart/form-data body (or of a urlencoded form). */
    val fields: Map<String, String> get() = multipart.first

    /** File parts of a multipart/form-data body, by field name. */
    val files: Map<String, FilePart> get() = multipart.second

    private var status = 200
    private var responseBody: ByteArray? = null

    fun ok(value: Any?, status: Int = 200) {
        this.status = status
        responseBody = Json.encodeToString(JsonElement.serializer(), toJsonElement(value)).toByteArray(Charsets.UTF_8)
    }

    /** Ends the handler with `{"detail": message}` and the status. */
    fun error(status: Int, message: String): Nothing = throw StubHttpError(status, message)

    /** Sends the recorded answer; a handler that recorded none is a fault of the stub. */
    internal fun respond() {
        val bytes = responseBody ?: throw IllegalStateException("route ${exchange.requestURI.path} gave no answer")
        send(exchange, status, bytes)
    }

    private fun parseMultipart(): Pair<Map<String, String>, Map<String, FilePart>> {
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            return parseForm(rawBody.toString(Charsets.UTF_8)) to emptyMap()
        }
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: return emptyMap<String, String>() to emptyMap()
        val fields = mutableMapOf<String, String>()
        val files = mutableMapOf<String, FilePart>()
        // ISO-8859-1 maps each byte to one char, so part bodies convert back to the exact bytes.
        val text = String(rawBody, Charsets.ISO_8859_1)
        for (chunk in text.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val headerEnd = chunk.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = chunk.substring(0, headerEnd)
            val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: continue
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (filename == null) {
                fields[name] = content.toString(Charsets.UTF_8)
            } else {
                val type = headers.lines().firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }
                    ?.substringAfter(':')?.trim() ?: "application/octet-stream"
                files[name] = FilePart(String(filename.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8), type, content)
            }
        }
        return fields to files
    }

    companion object {
        fun parseForm(raw: String): Map<String, String> = raw.split('&').filter { it.isNotEmpty() }.associate {
            val key = it.substringBefore('=')
            val value = if ('=' in it) it.substringAfter('=') else ""
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

        fun send(exchange: HttpExchange, status: Int, bytes: ByteArray) {
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
    }
}
