package com.caltemex.app.core.net

import com.caltemex.app.core.model.LoginResponse
import com.caltemex.app.core.model.SchoolListResponse
import com.caltemex.app.core.model.SessionInfo
import com.caltemex.app.core.model.SimpleOk
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder

/**
 * Typed JSON client of the school server. The role-specific calls live beside it as extension
 * functions (TeacherApi.kt, AdminApi.kt, ...), built on [get], [post], [put] and [delete].
 */
class ApiClient(val baseUrl: String) {
    val cookieJar: SessionCookieJar = Http.cookieJar
    val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false; coerceInputValues = true; encodeDefaults = true }

    init {
        // One client per app start: a token left by an earlier client must not leak into this one.
        cookieJar.sessionToken = null
    }

    fun adoptToken(token: String) {
        cookieJar.sessionToken = token.ifBlank { null }
    }

    fun forgetToken() {
        cookieJar.sessionToken = null
    }

    /** JSON headers plus the CSRF token the server asks for on writes of a cookie session. */
    fun authHeaders(): Map<String, String> = buildMap {
        put("Accept", "application/json")
        cookieJar.sessionToken?.let { put("X-CSRF-Token", csrfTokenFor(it)) }
    }

    /** "?a=1&b=x" from the pairs whose value is not null or blank; empty when none is left. */
    fun query(vararg params: Pair<String, Any?>): String {
        val parts = params.filter { it.second != null && it.second.toString().isNotBlank() }
            .map { (k, v) -> "$k=" + URLEncoder.encode(v.toString(), "UTF-8") }
        return if (parts.isEmpty()) "" else parts.joinToString("&", prefix = "?")
    }

    /** Runs one JSON request and decodes a 2xx body; a body that cannot be decoded is a Network error. */
    suspend fun <T> send(method: String, path: String, body: JsonElement?, decoder: DeserializationStrategy<T>): ApiResult<T> {
        val url = baseUrl.trimEnd('/') + path
        val request = try {
            val payload = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
            when (method) {
                "GET" -> Http.get(url, authHeaders())
                "PUT" -> Http.put(url, payload!!, authHeaders())
                "DELETE" -> Http.delete(url, authHeaders())
                else -> Http.post(url, payload ?: "{}".toRequestBody("application/json".toMediaType()), authHeaders())
            }
        } catch (e: IllegalArgumentException) {
            return ApiResult.Network("آدرس سرور نامعتبر است: $url")
        }
        return when (val r = execute(request)) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(json.decodeFromString(decoder, r.value.ifBlank { "{}" }))
            } catch (e: Exception) {
                ApiResult.Network("پاسخ سرور قابل خواندن نبود.")
            }
            is ApiResult.Http -> r
            is ApiResult.Network -> r
            ApiResult.Unauthorized -> ApiResult.Unauthorized
        }
    }

    suspend inline fun <reified T> get(path: String): ApiResult<T> = send("GET", path, null, serializer<T>())

    suspend inline fun <reified T> post(path: String, body: JsonElement = JsonObject(emptyMap())): ApiResult<T> =
        send("POST", path, body, serializer<T>())

    suspend inline fun <reified T> put(path: String, body: JsonElement): ApiResult<T> = send("PUT", path, body, serializer<T>())

    suspend inline fun <reified T> delete(path: String): ApiResult<T> = send("DELETE", path, null, serializer<T>())

    suspend fun login(username: String, password: String): ApiResult<LoginResponse> =
        post("/api/mobile/auth/login", buildJsonObject { put("username", username); put("password", password) })

    suspend fun session(): ApiResult<SessionInfo> = get("/api/mobile/auth/session")

    suspend fun logout(): ApiResult<SimpleOk> = post("/api/mobile/auth/logout")

    suspend fun schools(): ApiResult<SchoolListResponse> = get("/api/mobile/schools")

    suspend fun switchSchool(schoolId: Int): ApiResult<SchoolListResponse> =
        post("/api/mobile/schools/switch", buildJsonObject { put("school_id", schoolId) })

    suspend fun changePassword(currentPassword: String, newPassword: String): ApiResult<SimpleOk> =
        post("/api/mobile/account/password", buildJsonObject {
            put("current_password", currentPassword)
            put("new_password", newPassword)
        })
}
