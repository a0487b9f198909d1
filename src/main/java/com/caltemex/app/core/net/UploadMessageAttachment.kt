/*
 * Sends one file as the only "file" part of a multipart POST to the parent messages attachments
 * endpoint with authHeaders, then decodes the success body into MessageAttachmentUpload. Results
 * map the same way as in activation submit: a decoding failure becomes Network, Unauthorized
 * becomes Http 401, and any exception thrown while building the request becomes Network.
 */
package com.caltemex.app.core.net

import com.caltemex.app.core.model.MessageAttachmentUpload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Upload a single attachment for a parent message. */
internal suspend fun ApiClient.uploadMessageAttachment(
    filename: String,
    bytes: ByteArray,
    mime: String,
): ApiResult<MessageAttachmentUpload> = withContext(Dispatchers.IO) {
    try {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, bytes.toRequestBody(mime.toMediaType()))
            .build()
        val request = Http.post("$baseUrl/api/web/parent/messages/attachments", body, authHeaders())
        when (val r = execute(request)) {
            is ApiResult.Ok -> try {
                // decodeFromString throws on malformed or mismatched JSON. The inner catch handles
                // that, so it never reaches the outer catch.
                ApiResult.Ok(json.decodeFromString(MessageAttachmentUpload.serializer(), r.value))
            } catch (e: Exception) {
                ApiResult.Network("پاسخ سرور قابل خواندن نبود.")
            }
            is ApiResult.Http -> r
            is ApiResult.Network -> r
            is ApiResult.Unauthorized -> ApiResult.Http(401, "نشست منقضی شده است. دوباره وارد شوید.")
        }
    } catch (e: Exception) {
        ApiResult.Network("ارسال پیوست ناموفق بود: ${e.message ?: "خطای نامشخص"}")
    }
}
