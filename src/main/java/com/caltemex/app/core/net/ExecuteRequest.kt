/*
 * Runs one OkHttp call on the IO dispatcher and turns every outcome into an ApiResult, so callers
 * never see an exception. A 2xx response gives the raw body text and 401 gives Unauthorized. Other
 * status codes carry friendlyError and errorCode derived from the body, and transport failures
 * become Network with a fixed message.
 */
package com.caltemex.app.core.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Execute a request, mapping transport + HTTP errors to [ApiResult]. */
internal suspend fun ApiClient.execute(request: Request): ApiResult<String> = withContext(Dispatchers.IO) {
    try {
        Http.client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            when {
                resp.isSuccessful -> ApiResult.Ok(body)
                resp.code == 401 -> ApiResult.Unauthorized
                else -> ApiResult.Http(resp.code, friendlyError(resp.code, body), errorCode(body))
            }
        }
    } catch (e: UnknownHostException) {
        // UnknownHostException and SocketTimeoutException are subclasses of IOException, so they
        // must be caught before the IOException branch, or that branch would take them.
        ApiResult.Network("اتصال به سرور برقرار نشد. اینترنت یا آدرس سرور را بررسی کنید.")
    } catch (e: SocketTimeoutException) {
        ApiResult.Network("پاسخ سرور دیر رسید. لطفاً دوباره تلاش کنید.")
    } catch (e: IOException) {
        ApiResult.Network("خطای شبکه: ${e.message ?: "اتصال قطع شد"}")
    } catch (e: Exception) {
        ApiResult.Network("خطای غیرمنتظره: ${e.message ?: e.javaClass.simpleName}")
    }
}
