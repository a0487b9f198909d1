/*
 * The parent's calls, written as ApiClient extensions. Per-child reads put the student id in the
 * path. Writes build a JSON body, and nullable arguments go out as JSON null. children unwraps its
 * response to the bare list.
 */
package com.caltemex.app.core.net

import com.caltemex.app.core.model.ActivationOptions
import com.caltemex.app.core.model.AttendanceRow
import com.caltemex.app.core.model.BaleInvoice
import com.caltemex.app.core.model.BaleLink
import com.caltemex.app.core.model.BaleStatus
import com.caltemex.app.core.model.Child
import com.caltemex.app.core.model.ChildSummary
import com.caltemex.app.core.model.ChildrenResponse
import com.caltemex.app.core.model.GradeRow
import com.caltemex.app.core.model.MessageRecipient
import com.caltemex.app.core.model.MessageRow
import com.caltemex.app.core.model.SimpleOk
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The parent's calls: children and their summaries, grades, attendance, messages, subscription and
// the Bale bot. The multipart uploads stand in SubmitActivation.kt and UploadMessageAttachment.kt.

/** The server wraps the children with a count; the controller only needs the list. */
suspend fun ApiClient.children(): ApiResult<List<Child>> =
    when (val r = get<ChildrenResponse>("/api/mobile/parent/children")) {
        is ApiResult.Ok -> ApiResult.Ok(r.value.children)
        is ApiResult.Http -> r
        is ApiResult.Network -> r
        // Only Ok is unwrapped; the failure cases are returned unchanged.
        ApiResult.Unauthorized -> ApiResult.Unauthorized
    }

suspend fun ApiClient.childSummary(studentId: Int): ApiResult<ChildSummary> =
    get("/api/mobile/parent/children/$studentId/summary")

suspend fun ApiClient.childGrades(studentId: Int): ApiResult<List<GradeRow>> =
    get("/api/mobile/parent/children/$studentId/grades")

suspend fun ApiClient.childAttendance(studentId: Int): ApiResult<List<AttendanceRow>> =
    get("/api/mobile/parent/children/$studentId/attendance")

suspend fun ApiClient.parentMessages(): ApiResult<List<MessageRow>> = get("/api/mobile/parent/messages")

suspend fun ApiClient.sendParentMessage(
    studentId: Int?,
    subject: String,
    body: String,
    recipientUserId: Int?,
    attachmentId: Int?,
): ApiResult<SimpleOk> = post(
    "/api/mobile/parent/messages",
    buildJsonObject {
        // put with a null Int writes JSON null, so student_id, recipient_user_id and attachment_id
        // are always present in the body, even when empty.
        put("student_id", studentId)
        put("subject", subject)
        put("body", body)
        put("recipient_user_id", recipientUserId)
        put("attachment_id", attachmentId)
    },
)

suspend fun ApiClient.replyParentMessage(messageId: Int, body: String): ApiResult<SimpleOk> =
    post("/api/mobile/parent/messages/$messageId/reply", buildJsonObject { put("body", body) })

/**
 * A null studentId drops out, leaving the path with no query string; 7 gives "?student_id=7".
 */
suspend fun ApiClient.messageRecipients(studentId: Int?): ApiResult<List<MessageRecipient>> =
    get("/api/mobile/parent/messages/recipients" + query("student_id" to studentId))

suspend fun ApiClient.activationOptions(): ApiResult<ActivationOptions> = get("/api/mobile/activation/options")

suspend fun ApiClient.baleStatus(): ApiResult<BaleStatus> = get("/api/mobile/parent/bale/status")

/**
 * post with no body sends an empty JSON object.
 */
suspend fun ApiClient.baleLink(): ApiResult<BaleLink> = post("/api/mobile/parent/bale/link")

/**
 * The chosen plan's id is the only field in the body.
 */
suspend fun ApiClient.baleInvoice(planId: Int): ApiResult<BaleInvoice> =
    post("/api/mobile/parent/bale/invoice", buildJsonObject { put("plan_id", planId) })
