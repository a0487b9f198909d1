/*
 * Admin and central calls, written as ApiClient extensions on its get, post, put and delete. Reads
 * and deletes carry their arguments in a query string built by query(), which leaves out null and
 * blank values. Writes send a JSON object built with buildJsonObject. Each call returns the
 * ApiResult that ApiClient decodes into the stated type.
 */
package com.caltemex.app.core.net

import com.caltemex.app.core.model.AdminActivationsResponse
import com.caltemex.app.core.model.AdminClassesResponse
import com.caltemex.app.core.model.AdminCourseRow
import com.caltemex.app.core.model.AdminCoursesResponse
import com.caltemex.app.core.model.AdminDashboard
import com.caltemex.app.core.model.AdminStaffResponse
import com.caltemex.app.core.model.AdminStudentsResponse
import com.caltemex.app.core.model.AdminUsersResponse
import com.caltemex.app.core.model.CentralAdminCredentials
import com.caltemex.app.core.model.CentralSchoolCreated
import com.caltemex.app.core.model.CentralSchoolsResponse
import com.caltemex.app.core.model.SimpleOk
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The admin family's calls. The server scopes each to the session's school; school_id is sent so
// that it can refuse a request made for a school the session has since left.

private const val ADMIN = "/api/mobile/admin"
/**
 * The central calls send no school_id.
 */
private const val CENTRAL = "/api/mobile/central"

/**
 * schoolId is an Int, so it is always sent, 0 included; for 5 the path ends
 * "/dashboard?school_id=5".
 */
suspend fun ApiClient.adminDashboard(schoolId: Int): ApiResult<AdminDashboard> =
    get("$ADMIN/dashboard" + query("school_id" to schoolId))

/**
 * A classId of 0 or less becomes null and drops out of the query, and a blank q is dropped after
 * trimming; schoolId 3, classId 0, q " ali ", limit 20, offset 0 gives
 * "?school_id=3&q=ali&limit=20&offset=0".
 */
suspend fun ApiClient.adminStudents(schoolId: Int, classId: Int, q: String, limit: Int, offset: Int): ApiResult<AdminStudentsResponse> =
    get("$ADMIN/students" + query("school_id" to schoolId, "class_id" to classId.takeIf { it > 0 }, "q" to q.trim(), "limit" to limit, "offset" to offset))

/**
 * A blank role or q is left out of the query.
 */
suspend fun ApiClient.adminUsers(schoolId: Int, role: String, q: String, limit: Int, offset: Int): ApiResult<AdminUsersResponse> =
    get("$ADMIN/users" + query("school_id" to schoolId, "role" to role, "q" to q.trim(), "limit" to limit, "offset" to offset))

suspend fun ApiClient.adminClasses(schoolId: Int): ApiResult<AdminClassesResponse> =
    get("$ADMIN/classes" + query("school_id" to schoolId))

suspend fun ApiClient.adminStaff(schoolId: Int): ApiResult<AdminStaffResponse> =
    get("$ADMIN/staff" + query("school_id" to schoolId))

/** The controller keeps the bare course list. */
suspend fun ApiClient.adminCourses(schoolId: Int): ApiResult<List<AdminCourseRow>> =
    when (val r = get<AdminCoursesResponse>("$ADMIN/courses" + query("school_id" to schoolId))) {
        is ApiResult.Ok -> ApiResult.Ok(r.value.courses)
        is ApiResult.Http -> r
        is ApiResult.Network -> r
        // Only Ok is unwrapped to its course list; the failure cases are returned unchanged.
        ApiResult.Unauthorized -> ApiResult.Unauthorized
    }

suspend fun ApiClient.adminActivationRequests(schoolId: Int): ApiResult<AdminActivationsResponse> =
    get("$ADMIN/activation-requests" + query("school_id" to schoolId))

/** [status] is "active" (approve) or "rejected". */
suspend fun ApiClient.adminDecideActivation(id: Int, status: String): ApiResult<SimpleOk> =
    post("$ADMIN/activation-requests/$id/decision", buildJsonObject { put("status", status) })

/**
 * All eight fields go in the body even when blank, and linkedId is sent as given.
 */
suspend fun ApiClient.adminCreateUser(
    schoolId: Int, username: String, password: String, role: String, displayName: String,
    phone: String, nationalId: String, linkedId: Int,
): ApiResult<SimpleOk> = post("$ADMIN/users", buildJsonObject {
    put("school_id", schoolId); put("username", username); put("password", password); put("role", role)
    put("display_name", displayName); put("phone", phone); put("national_id", nationalId); put("linked_id", linkedId)
})

/**
 * The flag goes out as the number 1 or 0, not as a JSON boolean.
 */
suspend fun ApiClient.adminUpdateUser(schoolId: Int, userId: Int, isActive: Boolean): ApiResult<SimpleOk> =
    put("$ADMIN/users/$userId", buildJsonObject { put("school_id", schoolId); put("active", if (isActive) 1 else 0) })

/**
 * Sends the same request as adminUpdateUser.
 */
suspend fun ApiClient.adminSetUserActive(schoolId: Int, userId: Int, active: Boolean): ApiResult<SimpleOk> =
    adminUpdateUser(schoolId, userId, isActive = active)

/**
 * school_id rides in the query because DELETE is sent without a body.
 */
suspend fun ApiClient.adminDeleteUser(schoolId: Int, userId: Int): ApiResult<SimpleOk> =
    delete("$ADMIN/users/$userId" + query("school_id" to schoolId))

suspend fun ApiClient.adminCreateStudent(
    schoolId: Int, firstName: String, lastName: String, nationalId: String, studentCode: String,
    grade: String, classId: Int, parentName: String, parentPhone: String, gender: String,
): ApiResult<SimpleOk> = post("$ADMIN/students", buildJsonObject {
    put("school_id", schoolId); put("first_name", firstName); put("last_name", lastName)
    // The nationalId argument goes out under the key national_code.
    put("national_code", nationalId); put("student_code", studentCode); put("grade", grade)
    // classId is sent as given, 0 included, unlike adminStudents, which drops it.
    put("class_id", classId); put("parent_name", parentName); put("parent_phone", parentPhone); put("gender", gender)
})

suspend fun ApiClient.adminCreateClass(
    schoolId: Int, name: String, grade: String, classCode: String, teacherId: Int, capacity: Int, room: String,
): ApiResult<SimpleOk> = post("$ADMIN/classes", buildJsonObject {
    put("school_id", schoolId); put("name", name); put("grade", grade); put("class_code", classCode)
    put("teacher_id", teacherId); put("capacity", capacity); put("room", room)
})

suspend fun ApiClient.adminAssignStudentsToClass(schoolId: Int, classId: Int, studentIds: List<Int>): ApiResult<SimpleOk> =
    post("$ADMIN/classes/$classId/students", buildJsonObject {
        // The ids go as a JSON array of numbers; [4, 9] for two students, [] for none.
        put("school_id", schoolId); put("student_ids", JsonArray(studentIds.map { JsonPrimitive(it) }))
    })

suspend fun ApiClient.adminSetClassTeacher(schoolId: Int, classId: Int, teacherId: Int): ApiResult<SimpleOk> =
    post("$ADMIN/classes/$classId/teacher", buildJsonObject { put("school_id", schoolId); put("teacher_id", teacherId) })

/**
 * The teacher is named in the path, and the class and course in the body.
 */
suspend fun ApiClient.adminAssignTeacherCourse(schoolId: Int, teacherId: Int, classId: Int, courseId: Int): ApiResult<SimpleOk> =
    post("$ADMIN/staff/$teacherId/courses", buildJsonObject {
        put("school_id", schoolId); put("class_id", classId); put("course_id", courseId)
    })

suspend fun ApiClient.adminCreateTeacher(
    schoolId: Int, firstName: String, lastName: String, nationalId: String, phone: String, subject: String,
): ApiResult<SimpleOk> = post("$ADMIN/staff", buildJsonObject {
    put("school_id", schoolId); put("first_name", firstName); put("last_name", lastName)
    // As with students, nationalId is sent as national_code.
    put("national_code", nationalId); put("phone", phone); put("subject", subject)
})

/** The preview's raw JSON: header, counts and errors, parsed by the controller. */
suspend fun ApiClient.worksheetPdfPreview(bytes: ByteArray, filename: String): ApiResult<String> =
    uploadWorksheetPdf(filename, bytes, "$ADMIN/students/worksheet-pdf/preview")

/**
 * Uploads the same way as the preview but to the commit path, and also returns the raw text.
 */
suspend fun ApiClient.worksheetPdfCommit(bytes: ByteArray, filename: String): ApiResult<String> =
    uploadWorksheetPdf(filename, bytes, "$ADMIN/students/worksheet-pdf/commit")

suspend fun ApiClient.centralSchools(): ApiResult<CentralSchoolsResponse> = get("$CENTRAL/schools")

/** A blank [initialPassword] lets the server generate the principal's temporary password. */
suspend fun ApiClient.centralCreateSchool(
    name: String, code: String, academicYear: String, phone: String, initialPassword: String?,
): ApiResult<CentralSchoolCreated> = post("$CENTRAL/schools", buildJsonObject {
    put("name", name); put("code", code); put("academic_year", academicYear); put("phone", phone)
    // A null or blank password is written as a JSON null, not omitted.
    put("admin_password", initialPassword?.takeIf { it.isNotBlank() })
})

/**
 * Sends the same four fields as creation, but no password.
 */
suspend fun ApiClient.centralUpdateSchool(id: Int, name: String, code: String, academicYear: String, phone: String): ApiResult<SimpleOk> =
    put("$CENTRAL/schools/$id", buildJsonObject {
        put("name", name); put("code", code); put("academic_year", academicYear); put("phone", phone)
    })

/**
 * post with no body sends an empty JSON object.
 */
suspend fun ApiClient.centralResetSchoolAdmin(schoolId: Int): ApiResult<CentralAdminCredentials> =
    post("$CENTRAL/schools/$schoolId/reset-admin")
