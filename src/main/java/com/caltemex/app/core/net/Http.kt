package com.caltemex.app.core.net

import com.caltemex.app.core.model.ApiError
import kotlinx.serialization.json.Json
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

/**
 * The one OkHttp client of the app. Its cookie jar carries the session token, so every request,
 * uploads included, goes out with the `caltemex_session` cookie once a token is adopted.
 */
object Http {
    val cookieJar = SessionCookieJar()

    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun get(url: String, headers: Map<String, String> = emptyMap()): Request =
        Request.Builder().url(url).headers(headers.toHeaders()).get().build()

    fun post(url: String, body: RequestBody, headers: Map<String, String> = emptyMap()): Request =
        Request.Builder().url(url).headers(headers.toHeaders()).post(body).build()

    fun put(url: String, body: RequestBody, headers: Map<String, String> = emptyMap()): Request =
        Request.Builder().url(url).headers(headers.toHeaders()).put(body).build()

    fun delete(url: String, headers: Map<String, String> = emptyMap()): Request =
        Request.Builder().url(url).headers(headers.toHeaders()).delete().build()
}

private val errorJson = Json { ignoreUnknownKeys = true; isLenient = true }

private fun apiError(body: String): ApiError? =
    runCatching { errorJson.decodeFromString(ApiError.serializer(), body) }.getOrNull()

/** The server's own message for a failed request, else a Persian text for the status. */
fun friendlyError(status: Int, body: String): String {
    val e = apiError(body)
    val own = listOfNotNull(e?.detail, e?.message, e?.error).firstOrNull { it.isNotBlank() }
    if (own != null) return own
    return when (status) {
        400 -> "درخواست نامعتبر است."
        403 -> "اجازهٔ این کار را ندارید."
        404 -> "مورد درخواستی پیدا نشد."
        409 -> "این مورد قبلاً ثبت شده است."
        413 -> "حجم فایل بیش از حد مجاز است."
        422 -> "اطلاعات واردشده معتبر نیست."
        in 500..599 -> "خطای سرور ($status). لطفاً بعداً تلاش کنید."
        else -> "خطای ناشناخته ($status)."
    }
}

/** The machine-readable `error` code of an ApiError body, when the server sent one. */
fun errorCode(body: String): String? = apiError(body)?.error?.takeIf { it.isNotBlank() }
