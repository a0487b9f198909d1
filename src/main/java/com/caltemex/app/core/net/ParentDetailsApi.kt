/*
 * The parent's detail reads, written as ApiClient extensions, each putting the student id in the
 * path and decoding a list or a response object, plus the call that marks a notification read.
 */
package com.caltemex.app.core.net

import com.caltemex.app.core.model.DisciplineRow
import com.caltemex.app.core.model.ExamRow
import com.caltemex.app.core.model.FinanceResponse
import com.caltemex.app.core.model.HomeworkRow
import com.caltemex.app.core.model.NotificationRow
import com.caltemex.app.core.model.ScheduleRow
import com.caltemex.app.core.model.SimpleOk
import com.caltemex.app.core.model.SmsOutboxRow

// The parent's detail screens (schedule, homework, exams, discipline, finance, notifications) and
// the SMS log that every signed-in account reads.

suspend fun ApiClient.childSchedule(studentId: Int): ApiResult<List<ScheduleRow>> =
    get("/api/mobile/parent/children/$studentId/schedule")

suspend fun ApiClient.childHomework(studentId: Int): ApiResult<List<HomeworkRow>> =
    get("/api/mobile/parent/children/$studentId/homework")

suspend fun ApiClient.childExams(studentId: Int): ApiResult<List<ExamRow>> =
    get("/api/mobile/parent/children/$studentId/exams")

suspend fun ApiClient.childDiscipline(studentId: Int): ApiResult<List<DisciplineRow>> =
    get("/api/mobile/parent/children/$studentId/discipline")

suspend fun ApiClient.childFinance(studentId: Int): ApiResult<FinanceResponse> =
    get("/api/mobile/parent/children/$studentId/finance")

suspend fun ApiClient.parentNotifications(): ApiResult<List<NotificationRow>> =
    get("/api/mobile/parent/notifications")

/**
 * post with no body sends an empty JSON object; the notification id is in the path.
 */
suspend fun ApiClient.markNotificationRead(id: Int): ApiResult<SimpleOk> =
    post("/api/mobile/parent/notifications/$id/read")

/**
 * Lives outside the parent path, so any signed-in role can call it.
 */
suspend fun ApiClient.smsOutbox(): ApiResult<List<SmsOutboxRow>> = get("/api/mobile/sms/outbox")
