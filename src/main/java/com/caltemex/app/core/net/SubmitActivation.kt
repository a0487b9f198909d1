/*
 * Builds a multipart form from the activation receipt and its payment fields, posts it to the
 * activation submit endpoint, and decodes the JSON reply into ActivationSubmitResponse. Unlike the
 * other uploads here, it builds its own headers from the cookie jar's session token instead of
 * calling authHeaders.
 */
package com.caltemex.app.core.net

import com.caltemex.app.core.model.ActivationSubmitResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Multipart POST of the activation payment receipt + metadata. The session
 * token, when present, is sent as a Bearer header.
 */
internal suspend fun ApiClient.submitActivation(
    planId: Int,
    reference: String,
    date: String,
    time: String,
    cardLastFour: String,
    payerName: String,
    note: String,
    receiptName: String,
    receiptBytes: ByteArray,
    receiptMime: String,
): ApiResult<ActivationSubmitResponse> = withContext(Dispatchers.IO) {
    try {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("plan_id", planId.toString())
            .addFormDataPart("transaction_reference", reference)
            .addFormDataPart("transaction_date", date)
            .addFormDataPart("transaction_time", time)
            .addFormDataPart("card_last_four", cardLastFour)
            .addFormDataPart("payer_name", payerName)
            .addFormDataPart("note", note)
            .addFormDataPart("receipt", receiptName,
                receiptBytes.toRequestBody(receiptMime.toMediaType()))
            .build()
        val token = cookieJar.sessionToken
        val headers = buildMap {
            put("Accept", "application/json")
            // When there is no token, only the Accept header is sent.
            if (token != null) put("Authorization", "Bearer $token")
        }
        val request = Http.post("$baseUrl/api/mobile/activation/submit", body, headers)
        // Unauthorized is rewritten as Http 401 with a fixed message, so callers handle it as an
        // ordinary HTTP error.
        when (val r = execute(request)) {
            is ApiResult.Ok -> try {
                // A body that is not valid JSON for this response type becomes a Network result
                // instead of throwing.
                ApiResult.Ok(json.decodeFromString(ActivationSubmitResponse.serializer(), r.value))
            } catch (e: Exception) {
                ApiResult.Network("پاسخ سرور قابل خواندن نبود.")
            }
            is ApiResult.Http -> r
            is ApiResult.Network -> r
            is ApiResult.Unauthorized -> ApiResult.Http(401, "نشست منقضی شده است. دوباره وارد شوید.")
        }
    } catch (e: Exception) {
        ApiResult.Network("ارسال درخواست ناموفق بود: ${e.message ?: "خطای نامشخص"}")
    }
}
