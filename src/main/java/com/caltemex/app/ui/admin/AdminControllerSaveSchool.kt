/*
 * Creates a school through the central API when existingId is zero or negative, and updates it
 * otherwise. On success it sets the controller's message, force-reloads the school list and then
 * calls done. On failure it passes the error text to done and leaves message unchanged. busy is
 * set to false after either branch finishes.
 */
package com.caltemex.app.ui.admin

import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.centralCreateSchool
import com.caltemex.app.core.net.centralUpdateSchool

/**
 * ایجاد یا ویرایش مدرسه — [existingId] <= 0 یعنی ایجاد؛ در غیر این صورت ویرایش.
 */
internal suspend fun AdminController.saveSchool(
    existingId: Int,
    cleanName: String,
    cleanCode: String,
    academicYear: String,
    phone: String,
    initialPassword: String,
    done: (success: Boolean, errorMsg: String?, doneMsg: String?) -> Unit,
) {
    if (existingId <= 0) {
        // Only creation sends initialPassword. academicYear and phone are trimmed here, while
        // cleanName and cleanCode are passed as given.
        val r = app.api.centralCreateSchool(
            cleanName, cleanCode, academicYear.trim(), phone.trim(), initialPassword,
        )
        when (r) {
            is ApiResult.Ok -> {
                message = "مدرسه «$cleanName» و حساب مدیر آن ساخته شد."
                // The reload is called before done, so the list refresh starts ahead of the
                // callback.
                loadCentralSchools(force = true)
                val created = r.value
                // Credentials are shown only when the server returns a principal username; a null
                // temporary password appears as "—".
                val doneMsg = if (created.principalUsername != null)
                    "نام کاربری: ${created.principalUsername}\n" +
                        "رمز موقت: ${created.temporaryPassword ?: "—"}"
                else null
                done(true, null, doneMsg)
            }
            is ApiResult.Http -> done(false, r.message, null)
            is ApiResult.Network -> done(false, r.message, null)
            // Unauthorized is matched as a single object, without is, and maps to a fixed
            // session-expired text.
            ApiResult.Unauthorized -> done(false, "نشست منقضی شده است. دوباره وارد شوید.", null)
        }
    } else {
        val r = app.api.centralUpdateSchool(existingId, cleanName, cleanCode, academicYear.trim(), phone.trim())
        when (r) {
            is ApiResult.Ok -> {
                message = "اطلاعات مدرسه «$cleanName» ذخیره شد."
                loadCentralSchools(force = true)
                done(true, null, null)
            }
            is ApiResult.Http -> done(false, r.message, null)
            is ApiResult.Network -> done(false, r.message, null)
            ApiResult.Unauthorized -> done(false, "نشست منقضی شده است. دوباره وارد شوید.", null)
        }
    }
    busy = false
}
