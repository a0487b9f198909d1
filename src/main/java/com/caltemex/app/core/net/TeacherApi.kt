package com.caltemex.app.core.net

import com.caltemex.app.core.model.AttendanceRecord
import com.caltemex.app.core.model.AttendanceSheet
import com.caltemex.app.core.model.DisciplineRow
import com.caltemex.app.core.model.HomeworkRow
import com.caltemex.app.core.model.NotificationRow
import com.caltemex.app.core.model.SimpleOk
import com.caltemex.app.core.model.StudentRow
import com.caltemex.app.core.model.TeacherClass
import com.caltemex.app.core.model.TeacherCourse
import com.caltemex.app.core.model.TeacherScheduleItem
import com.caltemex.app.core.model.TeacherScheduleResponse
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// The teacher's calls: classes, courses and students, attendance, monthly grades, homework,
// discipline, schedule, and the account's notifications. The SMS outbox call is shared with the
// parent (ParentDetailsApi.kt) and change password lives in ApiClient.

suspend fun ApiClient.teacherClasses(): ApiResult<List<TeacherClass>> = get("/api/mobile/teacher/classes")

suspend fun ApiClient.teacherCourses(classId: Int): ApiResult<List<TeacherCourse>> =
    get("/api/mobile/teacher/classes/$classId/courses")

suspend fun ApiClient.teacherStudents(classId: Int): ApiResult<List<StudentRow>> =
    get("/api/mobile/teacher/classes/$classId/students")

/** The server wraps the schedule in an object; the controller only needs the list. */
suspend fun ApiClient.teacherSchedule(): ApiResult<List<TeacherScheduleItem>> =
    when (val r = get<TeacherScheduleResponse>("/api/mobile/teacher/schedule")) {
        is ApiResult.Ok -> ApiResult.Ok(r.value.schedule)
        is ApiResult.Http -> r
        is ApiResult.Network -> r
        ApiResult.Unauthorized -> ApiResult.Unauthorized
    }

suspend fun ApiClient.teacherHomework(classId: Int, courseId: Int): ApiResult<List<HomeworkRow>> =
    get("/api/mobile/teacher/homework" + query("class_id" to classId, "course_id" to courseId))

suspend fun ApiClient.teacherDiscipline(classId: Int): ApiResult<List<DisciplineRow>> =
    get("/api/mobile/teacher/classes/$classId/discipline")

/** Each triple is (student id, score, comment); the server keeps them until the manager approves. */
suspend fun ApiClient.saveMonthlyGrades(
    classId: Int,
    courseId: Int,
    period: String,
    scores: List<Triple<Int, Double?, String?>>,
): ApiResult<SimpleOk> = post(
    "/api/mobile/teacher/grades",
    buildJsonObject {
        put("class_id", classId)
        put("course_id", courseId)
        put("period", period)
        putJsonArray("scores") {
            scores.forEach { (studentId, score, comment) ->
                addJsonObject {
                    put("student_id", studentId)
                    put("score", score)
                    put("comment", comment)
                }
            }
        }
    },
)

suspend fun ApiClient.saveAttendance(
    classId: Int,
    date: String,
    period: String,
    records: List<AttendanceRecord>,
): ApiResult<SimpleOk> = post(
    "/api/mobile/teacher/attendance",
    json.encodeToJsonElement(AttendanceSheet.serializer(), AttendanceSheet(classId, date, period, records)),
)

suspend fun ApiClient.createHomework(
    classId: Int,
    courseId: Int,
    title: String,
    description: String,
    dueDate: String,
): ApiResult<SimpleOk> = post(
    "/api/mobile/teacher/homework",
    buildJsonObject {
        put("class_id", classId)
        put("course_id", courseId)
        put("title", title)
        put("description", description)
        put("due_date", dueDate)
    },
)

suspend fun ApiClient.accountNotifications(): ApiResult<List<NotificationRow>> = get("/api/mobile/account/notifications")

suspend fun ApiClient.markAccountNotificationRead(id: Int): ApiResult<SimpleOk> =
    post("/api/mobile/account/notifications/$id/read")
