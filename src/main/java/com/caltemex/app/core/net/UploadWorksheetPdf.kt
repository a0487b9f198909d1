/*
 * Uploads PDF bytes as a multipart "file" part to a path the caller supplies under baseUrl, and
 * returns the raw response text without decoding it.
 */
package com.caltemex.app.core.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Generic multipart PDF upload helper. */
internal suspend fun ApiClient.uploadWorksheetPdf(
    filename: String,
    bytes: ByteArray,
    path: String,
): ApiResult<String> = withContext(Dispatchers.IO) {
    try {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, bytes.toRequestBody("application/pdf".toMediaType()))
            .build()
        // The path is appended directly with no separator added, so a path of "/upload" yields
        // baseUrl followed by "/upload".
        val request = Http.post("$baseUrl$path", body, authHeaders())
        // Only Unauthorized is rewritten, to Http 401. Every other result passes through
        // unchanged.
        when (val r = execute(request)) {
            is ApiResult.Ok, is ApiResult.Http, is ApiResult.Network -> r
            is ApiResult.Unauthorized -> ApiResult.Http(401, "نشست منقضی شده است. دوباره وارد شوید.")
        }
    } catch (e: Exception) {
        ApiResult.Network("ارسال کاربرگ ناموفق بود: ${e.message ?: "خطای نامشخص"}")
    }
}
