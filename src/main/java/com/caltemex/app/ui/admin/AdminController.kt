/*
 * Holds the admin portal's Compose-observable state and runs its network calls, most of them
 * scoped to the session's school id, plus the school-list calls that take no session id. Each data
 * slice (dashboard, students, users, classes, staff, courses, activation requests, central
 * schools) has its own value, loading flag and error. Each loader sets its flag, launches a
 * coroutine on the injected scope, turns the ApiResult into a value or an error, then clears the
 * flag. Mutations set busy, call the API, write message and force-reload the affected slices on
 * success, and report back through a done callback. The worksheet PDF import runs in two steps:
 * previewWorksheetPdf fills worksheetInfo, then commitWorksheetPdf applies the import and
 * refreshes students, classes and the dashboard.
 */
package com.caltemex.app.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.caltemex.app.SchoolApp
import com.caltemex.app.core.model.AdminActivationRow
import com.caltemex.app.core.model.AdminClassRow
import com.caltemex.app.core.model.AdminCourseRow
import com.caltemex.app.core.model.AdminDashboard
import com.caltemex.app.core.model.AdminStaffRow
import com.caltemex.app.core.model.AdminStudentRow
import com.caltemex.app.core.model.AdminUserRow
import com.caltemex.app.core.model.CentralSchoolRow
import com.caltemex.app.core.model.CentralTotals
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.adminActivationRequests
import com.caltemex.app.core.net.adminAssignStudentsToClass
import com.caltemex.app.core.net.adminAssignTeacherCourse
import com.caltemex.app.core.net.adminClasses
import com.caltemex.app.core.net.adminCourses
import com.caltemex.app.core.net.adminCreateClass
import com.caltemex.app.core.net.adminCreateStudent
import com.caltemex.app.core.net.adminCreateTeacher
import com.caltemex.app.core.net.adminCreateUser
import com.caltemex.app.core.net.adminDashboard
import com.caltemex.app.core.net.adminDecideActivation
import com.caltemex.app.core.net.adminDeleteUser
import com.caltemex.app.core.net.adminSetClassTeacher
import com.caltemex.app.core.net.adminStaff
import com.caltemex.app.core.net.adminStudents
import com.caltemex.app.core.net.adminUpdateUser
import com.caltemex.app.core.net.adminUsers
import com.caltemex.app.core.net.centralCreateSchool
import com.caltemex.app.core.net.centralResetSchoolAdmin
import com.caltemex.app.core.net.centralSchools
import com.caltemex.app.core.net.centralUpdateSchool
import com.caltemex.app.core.net.worksheetPdfCommit
import com.caltemex.app.core.net.worksheetPdfPreview

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Admin portal data + mutations, scoped to the session's school.
 */
class AdminController(
    val app: SchoolApp,
    private val scope: CoroutineScope,
) {
    /**
     * A getter, so it reads app.session again on each access; the loaders read it inside their
     * coroutines, when the request is actually made.
     */
    val schoolId: Int get() = app.session.schoolId
    /**
     * A null role becomes the empty string, so a session without a role is never treated as super
     * admin.
     */
    val role: String get() = app.session.role ?: ""
    /**
     * An exact, case-sensitive comparison against the role string.
     */
    val isSuperAdmin: Boolean get() = role == "super_admin"
    /**
     * A null or blank school name falls back to a fixed placeholder label, so the UI never shows
     * an empty name.
     */
    val schoolName: String get() = (app.session.schoolName ?: "").ifBlank { "بدون مدرسه" }

    // ── Data (each slice tracks its own load state) ─────────────────────────
    var dashboard by mutableStateOf<AdminDashboard?>(null); private set
    /**
     * Guard read by loadDashboard: while it is true, further calls return at once, so at most one
     * dashboard request runs at a time.
     */
    var dashboardLoading by mutableStateOf(false); private set
    /**
     * Cleared at the start of each load and set only by a failed result; the previous dashboard
     * value is kept when a reload fails.
     */
    var dashboardError by mutableStateOf<String?>(null); private set
    /**
     * Replaced as a whole on each successful load, never appended. loadStudents always passes 200
     * and 0 as the last two arguments to adminStudents.
     */
    var students by mutableStateOf<List<AdminStudentRow>>(emptyList()); private set
    /**
     * Total as reported by the server, so it can be larger than students.size when the server
     * returns only part of the matching rows.
     */
    var studentsTotal by mutableStateOf(0); private set
    var studentsLoading by mutableStateOf(false); private set
    var studentsError by mutableStateOf<String?>(null); private set
    /**
     * Read when loadStudents makes its request; changing it does not trigger a reload by itself.
     */
    var studentQuery by mutableStateOf("")
    /**
     * Class id filter passed unchanged to adminStudents, including the initial 0.
     */
    var studentClassFilter by mutableStateOf(0)
    /**
     * Replaced as a whole on each successful loadUsers, with the same fixed 200 and 0 trailing
     * arguments as the student list.
     */
    var users by mutableStateOf<List<AdminUserRow>>(emptyList()); private set
    /**
     * Server-reported total, which can be larger than users.size.
     */
    var usersTotal by mutableStateOf(0); private set
    var usersLoading by mutableStateOf(false); private set
    var usersError by mutableStateOf<String?>(null); private set
    /**
     * Read by loadUsers at request time; setting it does not start a load.
     */
    var userQuery by mutableStateOf("")
    /**
     * Role filter passed unchanged to adminUsers, including the initial empty string.
     */
    var userRoleFilter by mutableStateOf("")
    /**
     * Replaced whole on success. Forced reloads come from createStudent, createClass,
     * assignStudentsToClass, setClassTeacher and a worksheet commit.
     */
    var classes by mutableStateOf<List<AdminClassRow>>(emptyList()); private set
    var classesLoading by mutableStateOf(false); private set
    var classesError by mutableStateOf<String?>(null); private set
    /**
     * Forced reloads come from assignTeacherCourse and createTeacher.
     */
    var staff by mutableStateOf<List<AdminStaffRow>>(emptyList()); private set
    var staffLoading by mutableStateOf(false); private set
    var staffError by mutableStateOf<String?>(null); private set
    /**
     * Filled only through loadCourses; an empty list doubles as its signal that nothing is cached
     * yet.
     */
    var courses by mutableStateOf<List<AdminCourseRow>>(emptyList()); private set
    var coursesLoading by mutableStateOf(false); private set
    var coursesError by mutableStateOf<String?>(null); private set
    /**
     * Replaced by each successful loadActivations, including the reload that decideActivation
     * triggers after a decision.
     */
    var activations by mutableStateOf<List<AdminActivationRow>>(emptyList()); private set
    var activationsLoading by mutableStateOf(false); private set
    var activationsError by mutableStateOf<String?>(null); private set
    /**
     * Shared status line, set on success by most mutations and by a worksheet commit, and by
     * toggleUserActive on failure too. The setter is public, so the UI can also clear it, as
     * clearMessage does.
     */
    var message by mutableStateOf<String?>(null)
    /**
     * Set before a mutation's coroutine starts and cleared after its result is handled. Validation
     * failures in the assign and set methods return before it is touched.
     */
    var busy by mutableStateOf(false)

    // ── School worksheet (PDF) import ─────────────────────────────────────
    var worksheetBusy by mutableStateOf(false); private set
    /**
     * Also set together with worksheetInfo when a preview parses but has no valid rows.
     */
    var worksheetError by mutableStateOf<String?>(null)
    /**
     * Non-null from a successful preview until a successful commit, a new preview or
     * resetWorksheetState clears it.
     */
    var worksheetInfo by mutableStateOf<WorksheetPreviewInfo?>(null)
    /**
     * Summary text of the last successful commit; the same string is copied into message.
     */
    var worksheetDone by mutableStateOf<String?>(null)

    /**
     * Leaves worksheetBusy alone, so a request already in flight still writes its result into
     * these fields when it finishes.
     */
    fun resetWorksheetState() {
        worksheetError = null; worksheetInfo = null; worksheetDone = null
    }

    /** Step 1 — preview. Shows what the PDF would import. */
    fun previewWorksheetPdf(bytes: ByteArray, filename: String) {
        // Every earlier worksheet result is cleared before the request, so a stale preview or done
        // text never shows next to the new outcome.
        worksheetBusy = true; worksheetError = null; worksheetInfo = null; worksheetDone = null
        scope.launch {
            when (val r = app.api.worksheetPdfPreview(bytes, filename)) {
                is ApiResult.Ok -> {
                    // A null here means the body could not be read as the expected JSON object.
                    val info = parseWorksheetPreview(r.value)
                    if (info == null) worksheetError = "خواندن پاسخ سرور ناموفق بود."
                    else if (info.validCount <= 0) {
                        worksheetError = "در این فایل دانش‌آموز معتبری پیدا نشد."
                        worksheetInfo = info
                    } else worksheetInfo = info
                }
                is ApiResult.Http -> worksheetError = r.message
                is ApiResult.Network -> worksheetError = r.message
                // Unauthorized is a singleton, so it is matched by value rather than with is.
                ApiResult.Unauthorized -> worksheetError = "نشست منقضی شده است. دوباره وارد شوید."
            }
            // Runs after every branch, so the busy flag is cleared whichever result arrives.
            worksheetBusy = false
        }
    }

    /** Step 2 — the applied import. On success reloads students/classes/dashboard. */
    fun commitWorksheetPdf(bytes: ByteArray, filename: String) {
        // worksheetInfo stays in place, so a failed commit keeps the preview on screen for a
        // retry.
        worksheetBusy = true; worksheetError = null
        scope.launch {
            when (val r = app.api.worksheetPdfCommit(bytes, filename)) {
                is ApiResult.Ok -> {
                    // A malformed body gives a null root. The counts then fall back to 0 and the
                    // commit is still reported as done.
                    val root = runCatching { org.json.JSONObject(r.value) }.getOrNull()
                    // For example, {"created":3,"updated":2} with no accounts key reports 3
                    // created, 2 updated and 0 accounts.
                    val created = root?.optInt("created", 0) ?: 0
                    val updated = root?.optInt("updated", 0) ?: 0
                    val accounts = root?.optInt("accounts", 0) ?: 0
                    worksheetDone = "ثبت انجام شد: $created دانش‌آموز جدید، $updated به‌روزرسانی و $accounts حساب کاربری ساخته شد."
                    // Clearing the preview ends the two-step flow; another commit needs a fresh
                    // preview to show first.
                    worksheetInfo = null
                    message = worksheetDone
                    // Each reload launches its own coroutine and is not awaited; a slice whose
                    // load is already running skips this refresh because of its loading guard.
                    loadStudents(force = true)
                    loadClasses(force = true)
                    loadDashboard(force = true)
                }
                is ApiResult.Http -> worksheetError = r.message
                is ApiResult.Network -> worksheetError = r.message
                ApiResult.Unauthorized -> worksheetError = "نشست منقضی شده است. دوباره وارد شوید."
            }
            worksheetBusy = false
        }
    }

    /**
     * Any exception thrown while reading the JSON is caught and turned into null, which
     * previewWorksheetPdf reports as an unreadable response.
     */
    private fun parseWorksheetPreview(raw: String): WorksheetPreviewInfo? {
        return try {
            val root = org.json.JSONObject(raw)
            // A missing header becomes an empty object, so every header field defaults to the
            // empty string.
            val header = root.optJSONObject("header") ?: org.json.JSONObject()
            val errs = root.optJSONArray("errors")
            WorksheetPreviewInfo(
                schoolName = header.optString("school_name", ""),
                className = header.optString("class_name", ""),
                grade = header.optString("grade", ""),
                academicYear = header.optString("academic_year", ""),
                teacherName = header.optString("teacher_name", ""),
                sourceCount = root.optInt("source_count", 0),
                validCount = root.optInt("valid_count", 0),
                createCount = root.optInt("create_count", 0),
                updateCount = root.optInt("update_count", 0),
                errors = buildList {
                    // A missing errors array gives an empty list; each entry is taken with
                    // optString, so non-string entries arrive as their string form.
                    if (errs != null) for (i in 0 until errs.length()) add(errs.optString(i))
                },
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Only the dashboard and classes are requested here; every other slice loads only when its own
     * loader is called.
     */
    fun bootstrap() { loadDashboard(); loadClasses() }

    /**
     * Cached: without force, a dashboard already loaded is kept. For example, bootstrap then
     * loadDashboard() makes one request, while loadDashboard(force = true) makes a second one.
     */
    fun loadDashboard(force: Boolean = false) {
        if (dashboardLoading) return
        if (!force && dashboard != null) return
        dashboardLoading = true; dashboardError = null
        scope.launch {
            when (val r = app.api.adminDashboard(schoolId)) {
                is ApiResult.Ok -> dashboard = r.value
                is ApiResult.Http -> dashboardError = r.message
                is ApiResult.Network -> dashboardError = r.message
                ApiResult.Unauthorized -> dashboardError = "نشست منقضی شده است. دوباره وارد شوید."
            }
            dashboardLoading = false
        }
    }

    /**
     * The only guard is the in-flight flag, so each call made while no load is running sends a
     * request using the current studentClassFilter and studentQuery.
     */
    fun loadStudents(force: Boolean = false) {
        if (studentsLoading) return
        studentsLoading = true; studentsError = null
        scope.launch {
            when (val r = app.api.adminStudents(schoolId, studentClassFilter, studentQuery, 200, 0)) {
                is ApiResult.Ok -> { students = r.value.students; studentsTotal = r.value.total }
                is ApiResult.Http -> studentsError = r.message
                is ApiResult.Network -> studentsError = r.message
                ApiResult.Unauthorized -> studentsError = "نشست منقضی شده است."
            }
            studentsLoading = false
        }
    }

    /**
     * Same pattern as loadStudents, reading userRoleFilter and userQuery when the request is made.
     */
    fun loadUsers(force: Boolean = false) {
        if (usersLoading) return
        usersLoading = true; usersError = null
        scope.launch {
            when (val r = app.api.adminUsers(schoolId, userRoleFilter, userQuery, 200, 0)) {
                is ApiResult.Ok -> { users = r.value.users; usersTotal = r.value.total }
                is ApiResult.Http -> usersError = r.message
                is ApiResult.Network -> usersError = r.message
                ApiResult.Unauthorized -> usersError = "نشست منقضی شده است."
            }
            usersLoading = false
        }
    }

    /**
     * Requests the class list for schoolId whenever no class load is already running.
     */
    fun loadClasses(force: Boolean = false) {
        if (classesLoading) return
        classesLoading = true; classesError = null
        scope.launch {
            when (val r = app.api.adminClasses(schoolId)) {
                is ApiResult.Ok -> classes = r.value.classes
                is ApiResult.Http -> classesError = r.message
                is ApiResult.Network -> classesError = r.message
                ApiResult.Unauthorized -> classesError = "نشست منقضی شده است."
            }
            classesLoading = false
        }
    }

    /**
     * Requests the staff list for schoolId whenever no staff load is already running.
     */
    fun loadStaff(force: Boolean = false) {
        if (staffLoading) return
        staffLoading = true; staffError = null
        scope.launch {
            when (val r = app.api.adminStaff(schoolId)) {
                is ApiResult.Ok -> staff = r.value.staff
                is ApiResult.Http -> staffError = r.message
                is ApiResult.Network -> staffError = r.message
                ApiResult.Unauthorized -> staffError = "نشست منقضی شده است."
            }
            staffLoading = false
        }
    }

    /**
     * Takes no force flag and refetches on every call unless a load is already running.
     */
    fun loadActivations() {
        if (activationsLoading) return
        activationsLoading = true; activationsError = null
        scope.launch {
            when (val r = app.api.adminActivationRequests(schoolId)) {
                is ApiResult.Ok -> activations = r.value.requests
                is ApiResult.Http -> activationsError = r.message
                is ApiResult.Network -> activationsError = r.message
                ApiResult.Unauthorized -> activationsError = "نشست منقضی شده است."
            }
            activationsLoading = false
        }
    }

    /**
     * status is sent to the server unchanged. Only the exact value "active" selects the approval
     * message; any other value selects the rejection message. On success, the list reload is
     * launched before done(true, null) runs.
     */
    fun decideActivation(id: Int, status: String, done: (Boolean, String?) -> Unit) {
        busy = true
        scope.launch {
            when (val r = app.api.adminDecideActivation(id, status)) {
                is ApiResult.Ok -> { message = if (status == "active") "درخواست تأیید و حساب فعال شد." else "درخواست رد شد."; loadActivations(); done(true, null) }
                is ApiResult.Http -> done(false, r.message)
                is ApiResult.Network -> done(false, r.message)
                ApiResult.Unauthorized -> done(false, "نشست منقضی شده است.")
            }
            busy = false
        }
    }

    /**
     * All fields, including linkedId, are passed to adminCreateUser unchanged; on success the user
     * list is force-reloaded and message names the new username.
     */
    fun createUser(username: String, password: String, role: String, displayName: String, phone: String, nationalId: String, linkedId: Int, done: (Boolean, String?) -> Unit) {
        busy = true
        scope.launch {
            when (val r = app.api.adminCreateUser(schoolId, username, password, role, displayName, phone, nationalId, linkedId)) {
                is ApiResult.Ok -> { message = "حساب کاربری «$username» ساخته شد."; loadUsers(force = true); done(true, null) }
                is ApiResult.Http -> done(false, r.message)
                is ApiResult.Network -> done(false, r.message)
                ApiResult.Unauthorized -> done(false, "نشست منقضی شده است.")
            }
            busy = false
        }
    }

    /**
     * Sends the opposite of the row's isActive as it was last loaded, and picks the message from
     * that old value. Every outcome, including errors, is reported through message; there is no
     * busy flag and no callback.
     */
    fun toggleUserActive(user: AdminUserRow) {
        scope.launch {
            when (val r = app.api.adminUpdateUser(schoolId, user.id, isActive = !user.isActive)) {
                is ApiResult.Ok -> { message = if (user.isActive) "حساب غیرفعال شد." else "حساب فعال شد."; loadUsers(force = true) }
                is ApiResult.Http -> message = r.message
                is ApiResult.Network -> message = r.message
                ApiResult.Unauthorized -> message = "نشست منقضی شده است."
            }
        }
    }

    /**
     * On success only the user list is reloaded and done is called; message is not set.
     */
    fun deleteUser(user: AdminUserRow, done: (Boolean, String?) -> Unit) {
        busy = true
        scope.launch {
            when (val r = app.api.adminDeleteUser(schoolId, user.id)) {
                is ApiResult.Ok -> { loadUsers(force = true); done(true, null) }
                is ApiResult.Http -> done(false, r.message)
                is ApiResult.Network -> done(false, r.message)
                ApiResult.Unauthorized -> done(false, "نشست منقضی شده است.")
            }
            busy = false
        }
    }

    /**
     * Cached like the dashboard, but judged by emptiness: if the server returns an empty list, the
     * next non-forced call fetches again.
     */
    fun loadCourses(force: Boolean = false) {
        if (coursesLoading) return
        if (!force && courses.isNotEmpty()) return
        coursesLoading = true; coursesError = null
        scope.launch {
            when (val r = app.api.adminCourses(schoolId)) {
                is ApiResult.Ok -> courses = r.value
                is ApiResult.Http -> coursesError = r.message
                is ApiResult.Network -> coursesError = r.message
                ApiResult.Unauthorized -> coursesError = "نشست منقضی شده است."
            }
            coursesLoading = false
        }
    }

    /**
     * Fields go to adminCreateStudent unchanged; on success, students and classes are both
     * force-reloaded before done.
     */
    fun createStudent(
        firstName: String, lastName: String, nationalId: String,
        studentCode: String, grade: String, classId: Int,
        parentName: String, parentPhone: String, gender: String,
        done: (Boolean, String?) -> Unit,
    ) {
        busy = true
        scope.launch {
            when (val r = app.api.adminCreateStudent(schoolId, firstName, lastName, nationalId, studentCode, grade, classId, parentName, parentPhone, gender)) {
                is ApiResult.Ok -> { message = "دانش‌آموز «$firstName $lastName» ثبت شد و حساب خانواده ساخته شد."; loadStudents(force = true); loadClasses(force = true); done(true, null) }
                is ApiResult.Http -> done(false, r.message)
                is ApiResult.Network -> done(false, r.message)
                ApiResult.Unauthorized -> done(false, "نشست منقضی شده است. دوباره وارد شوید.")
            }
            busy = false
        }
    }

    fun createClass(name: String, grade: String, classCode: String, homeRoomTeacherId: Int, capacity: Int, roomLabel: String, done: (Boolean, String?) -> Unit) {
        busy = true
        scope.launch {
            when (val r = app.api.adminCreateClass(schoolId, name, grade, classCode, homeRoomTeacherId, capacity, roomLabel)) {
                is ApiResult.Ok -> { message = "کلاس «$name» ساخته شد."; loadClasses(force = true); done(true, null) }
                is ApiResult.Http -> done(false, r.message)
                is ApiResult.Network -> done(false, r.message)
                ApiResult.Unauthorized -> done(false, "نشست منقضی شده است. دوباره وارد شوید.")
            }
            busy = false
        }
    }

    fun assignStudentsToClass(classId: Int, studentIds: List<Int>, done: (Boolean, String?) -> Unit) {
        // The check runs before busy is set: done is called directly in the caller's context and
        // no request is made. For example, classId 0 or an empty id list stops here.
        if (classId <= 0 || studentIds.isEmpty()) {
            done(false, "کلاس و دست‌کم یک دانش‌آموز را انتخاب کنید.")
            return
        }
        busy = true
        scope.launch {
            when (val r = app.api.adminAssignStudentsToClass(schoolId, classId, studentIds)) {
                is ApiResult.Ok -> { message = "دانش‌آموزان انتخاب‌شده به کلاس متصل شدند."; loadStudents(force = true); loadClasses(force = true); done(true, null) }
                is ApiResult.Http -> done(false, r.message)
                is ApiResult.Network -> done(false, r.message)
                ApiResult.Unauthorized -> done(false, "نشست منقضی شده است. دوباره وارد شوید.")
            }
            busy = false
        }
    }

    fun setClassTeacher(classId: Int, teacherId: Int, done: (Boolean, String?) -> Unit) {
        // Rejects a classId or teacherId of zero or below before any request, with done called
        // directly.
        if (classId <= 0 || teacherId <= 0) {
            done(false, "کلاس و دبیر را انتخاب کنید.")
            return
        }
        busy = true
        scope.launch {
            when (val r = app.api.adminSetClassTeacher(schoolId, classId, teacherId)) {
                is ApiResult.Ok -> { message = "دبیر کلاس ثبت شد."; loadClasses(force = true); done(true, null) }
                is ApiResult.Http -> done(false, r.message)
                is ApiResult.Network -> done(false, r.message)
                ApiResult.Unauthorized -> done(false, "نشست منقضی شده است. دوباره وارد شوید.")
            }
            busy = false
        }
    }

    fun assignTeacherCourse(teacherId: Int, classId: Int, courseId: Int, done: (Boolean, String?) -> Unit) {
        // All three ids must be positive; otherwise done reports the error at once and busy is not
        // set.
        if (teacherId <= 0 || classId <= 0 || courseId <= 0) {
            done(false, "دبیر، کلاس و درس را انتخاب کنید.")
            return
        }
        busy = true
        scope.launch {
            when (val r = app.api.adminAssignTeacherCourse(schoolId, teacherId, classId, courseId)) {
                is ApiResult.Ok -> { message = "درس و کلاس به دبیر متصل شد."; loadStaff(force = true); done(true, null) }
                is ApiResult.Http -> done(false, r.message)
                is ApiResult.Network -> done(false, r.message)
                ApiResult.Unauthorized -> done(false, "نشست منقضی شده است. دوباره وارد شوید.")
            }
            busy = false
        }
    }

    /**
     * On success, message names the teacher and the staff list is force-reloaded before done.
     */
    fun createTeacher(firstName: String, lastName: String, nationalId: String, phone: String, specialty: String, done: (Boolean, String?) -> Unit) {
        busy = true
        scope.launch {
            when (val r = app.api.adminCreateTeacher(schoolId, firstName, lastName, nationalId, phone, specialty)) {
                is ApiResult.Ok -> { message = "دبیر «$firstName $lastName» ثبت شد و حساب ورود ساخته شد."; loadStaff(force = true); done(true, null) }
                is ApiResult.Http -> done(false, r.message)
                is ApiResult.Network -> done(false, r.message)
                ApiResult.Unauthorized -> done(false, "نشست منقضی شده است. دوباره وارد شوید.")
            }
            busy = false
        }
    }

    // ── مدارس ───────────────────────────────────────────────────────────────
    var centralSchools by mutableStateOf<List<CentralSchoolRow>>(emptyList()); private set
    /**
     * Starts from the default CentralTotals() and is replaced together with centralSchools on each
     * successful load.
     */
    var centralTotals by mutableStateOf(CentralTotals()); private set
    var centralLoading by mutableStateOf(false); private set
    var centralError by mutableStateOf<String?>(null); private set
    var schoolQuery by mutableStateOf("")

    /**
     * Cached by emptiness like loadCourses, and takes no school id because centralSchools is
     * called without arguments.
     */
    fun loadCentralSchools(force: Boolean = false) {
        if (centralLoading) return
        if (!force && centralSchools.isNotEmpty()) return
        centralLoading = true; centralError = null
        scope.launch {
            when (val r = app.api.centralSchools()) {
                is ApiResult.Ok -> { centralSchools = r.value.schools; centralTotals = r.value.totals }
                is ApiResult.Http -> centralError = r.message
                is ApiResult.Network -> centralError = r.message
                ApiResult.Unauthorized -> centralError = "نشست منقضی شده است. دوباره وارد شوید."
            }
            centralLoading = false
        }
    }

    /**
     * ثبت مدرسه جدید (existingId <= 0) یا ویرایش (existingId > 0).
     * done(ok, error, credentialsText) — در ایجاد موفق، متن اعتبار ورود مدیر
     * برگردانده می‌شود.
     */
    fun saveSchool(existingId: Int, name: String, code: String, academicYear: String,
                   phone: String, initialPassword: String?,
                   done: (Boolean, String?, String?) -> Unit) {
        // Only name and code are trimmed and checked for emptiness; academicYear and phone are
        // sent as given.
        val n = name.trim(); val c = code.trim()
        if (n.isEmpty()) { done(false, "نام مدرسه را وارد کنید.", null); return }
        if (c.isEmpty()) { done(false, "کد مدرسه را وارد کنید.", null); return }
        busy = true
        scope.launch {
            // An id of zero or below creates a school, and a positive id updates that school;
            // initialPassword is sent only when creating.
            if (existingId <= 0) {
                when (val r = app.api.centralCreateSchool(n, c, academicYear, phone, initialPassword)) {
                    is ApiResult.Ok -> {
                        // The reload is launched before the credentials text is built; it is not
                        // awaited.
                        loadCentralSchools(force = true)
                        // Missing values are shown as a dash. For example, principalUsername
                        // "admin1" with a null temporaryPassword gives the username line plus a
                        // dash for the password.
                        val cred = buildString {
                            append("نام کاربری: ").append(r.value.principalUsername ?: "—")
                            append("\nرمز موقت: ").append(r.value.temporaryPassword ?: "—")
                        }
                        done(true, null, cred)
                    }
                    is ApiResult.Http -> done(false, r.message, null)
                    is ApiResult.Network -> done(false, r.message, null)
                    ApiResult.Unauthorized -> done(false, "نشست منقضی شده است. دوباره وارد شوید.", null)
                }
            } else {
                // Update success sets message and passes a null credentials text to done.
                when (val r = app.api.centralUpdateSchool(existingId, n, c, academicYear, phone)) {
                    is ApiResult.Ok -> { message = "مشخصات مدرسه به‌روزرسانی شد."; loadCentralSchools(force = true); done(true, null, null) }
                    is ApiResult.Http -> done(false, r.message, null)
                    is ApiResult.Network -> done(false, r.message, null)
                    ApiResult.Unauthorized -> done(false, "نشست منقضی شده است. دوباره وارد شوید.", null)
                }
            }
            busy = false
        }
    }

    /**
     * The schoolId parameter shadows the session-based property, so the reset targets the school
     * chosen by the caller.
     */
    fun resetSchoolAdmin(schoolId: Int, done: (Boolean, String?, String?) -> Unit) {
        busy = true
        scope.launch {
            when (val r = app.api.centralResetSchoolAdmin(schoolId)) {
                is ApiResult.Ok -> {
                    message = "رمز موقت مدیر بازنشانی شد."
                    loadCentralSchools(force = true)
                    val u = r.value.username
                    // If the response has no username, done still reports success but with null
                    // credentials; a missing password alone is shown as a dash.
                    val cred = if (u != null) "نام کاربری: $u\nرمز موقت: ${r.value.temporaryPassword ?: "—"}" else null
                    done(true, null, cred)
                }
                is ApiResult.Http -> done(false, r.message, null)
                is ApiResult.Network -> done(false, r.message, null)
                ApiResult.Unauthorized -> done(false, "نشست منقضی شده است. دوباره وارد شوید.", null)
            }
            busy = false
        }
    }

    /**
     * Clears the shared status line; nothing else in this controller clears message.
     */
    fun clearMessage() { message = null }
}
