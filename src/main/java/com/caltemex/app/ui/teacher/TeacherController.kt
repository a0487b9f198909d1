/*
 * Holds the teacher screen's state in Compose snapshot fields and fills it from the school API,
 * using coroutines launched on the supplied scope. Each data set follows the same pattern. A
 * loading flag is raised around the call, and an error text is set from Http, Network or
 * Unauthorized results. Most sets also have a loaded flag that turns later calls into no-ops until
 * force is passed. Class and course selection drive the rest: bootstrap picks the first class,
 * selectClass fetches its courses and then its students, and the per-class loaders drop a late
 * reply if the selection has changed. Saves, homework creation and password changes report their
 * outcome through an onDone callback.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caltemex.app.SchoolApp
import com.caltemex.app.core.model.AttendanceRecord
import com.caltemex.app.core.model.DisciplineRow
import com.caltemex.app.core.model.HomeworkRow
import com.caltemex.app.core.model.NotificationRow
import com.caltemex.app.core.model.SmsOutboxRow
import com.caltemex.app.core.model.StudentRow
import com.caltemex.app.core.model.TeacherClass
import com.caltemex.app.core.model.TeacherCourse
import com.caltemex.app.core.model.TeacherScheduleItem
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.accountNotifications
import com.caltemex.app.core.net.createHomework
import com.caltemex.app.core.net.markAccountNotificationRead
import com.caltemex.app.core.net.saveAttendance
import com.caltemex.app.core.net.saveMonthlyGrades
import com.caltemex.app.core.net.smsOutbox
import com.caltemex.app.core.net.teacherClasses
import com.caltemex.app.core.net.teacherCourses
import com.caltemex.app.core.net.teacherDiscipline
import com.caltemex.app.core.net.teacherHomework
import com.caltemex.app.core.net.teacherSchedule
import com.caltemex.app.core.net.teacherStudents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every public field has a private setter, so the UI reads them freely but changes them only
 * through this class's methods, and recomposes when they change.
 */
class TeacherController(
    val app: SchoolApp,
    private val scope: CoroutineScope,
) {
    var classes by mutableStateOf<List<TeacherClass>>(emptyList()); private set
    var classesLoading by mutableStateOf(true); private set
    var classesError by mutableStateOf<String?>(null); private set

    /**
     * Zero means no class is selected; the loaders treat any id at or below zero as nothing to
     * fetch.
     */
    var selectedClassId by mutableStateOf(0); private set
    var courses by mutableStateOf<List<TeacherCourse>>(emptyList()); private set
    var coursesLoading by mutableStateOf(false); private set
    /**
     * selectClass resets this to zero, then sets it to the first course once the class's courses
     * arrive. It stays zero if the class has no courses or the fetch fails.
     */
    var selectedCourseId by mutableStateOf(0); private set

    var students by mutableStateOf<List<StudentRow>>(emptyList()); private set
    var studentsLoading by mutableStateOf(false); private set
    var studentsError by mutableStateOf<String?>(null); private set

    var schedule by mutableStateOf<List<TeacherScheduleItem>>(emptyList()); private set
    var scheduleLoading by mutableStateOf(false); private set
    var scheduleError by mutableStateOf<String?>(null); private set
    /**
     * Set only on a successful fetch, so after an error the next non-forced call tries again. The
     * homework, discipline, notification and SMS flags follow the same rule.
     */
    var scheduleLoaded by mutableStateOf(false); private set

    var homework by mutableStateOf<List<HomeworkRow>>(emptyList()); private set
    var homeworkLoading by mutableStateOf(false); private set
    var homeworkError by mutableStateOf<String?>(null); private set
    var homeworkLoaded by mutableStateOf(false); private set

    var discipline by mutableStateOf<List<DisciplineRow>>(emptyList()); private set
    var disciplineLoading by mutableStateOf(false); private set
    var disciplineError by mutableStateOf<String?>(null); private set
    var disciplineLoaded by mutableStateOf(false); private set

    /**
     * Shared by saveGrades and saveAttendance; createHomework and changePassword leave it
     * untouched.
     */
    var saving by mutableStateOf(false); private set
    var lastSaved by mutableStateOf<String?>(null); private set

    var notifications by mutableStateOf<List<NotificationRow>>(emptyList()); private set
    var notificationsLoading by mutableStateOf(false); private set
    var notificationsError by mutableStateOf<String?>(null); private set
    var notificationsLoaded by mutableStateOf(false); private set

    var smsOutbox by mutableStateOf<List<SmsOutboxRow>>(emptyList()); private set
    var smsOutboxLoading by mutableStateOf(false); private set
    var smsOutboxError by mutableStateOf<String?>(null); private set
    var smsOutboxLoaded by mutableStateOf(false); private set

    var passwordBusy by mutableStateOf(false); private set
    var passwordMessage by mutableStateOf<String?>(null); private set

    val selectedClass: TeacherClass? get() = classes.firstOrNull { it.id == selectedClassId }
    val selectedCourse: TeacherCourse? get() = courses.firstOrNull { it.id == selectedCourseId }
    /**
     * Both null and blank names fall back to the dash. For example, "  " becomes null through
     * ifBlank, and the elvis operator then yields "—".
     */
    val schoolName: String get() = app.session.schoolName?.ifBlank { null } ?: "—"

    fun bootstrap() {
        scope.launch {
            classesLoading = true
            classesError = null
            when (val r = app.api.teacherClasses()) {
                is ApiResult.Ok -> {
                    classes = r.value
                    // Auto-selects only when nothing is selected yet, so a retry after an error
                    // keeps the class the teacher already chose.
                    if (classes.isNotEmpty() && selectedClassId == 0)
                        selectClass(classes.first().id)
                }
                is ApiResult.Http -> classesError = r.message
                is ApiResult.Network -> classesError = r.message
                // Unauthorized carries no message, so a fixed session-expired text is shown
                // instead; every loader below does the same.
                ApiResult.Unauthorized -> classesError = "نشست منقضی شده است."
            }
            // Cleared after every branch, since none of them returns early.
            classesLoading = false
        }
    }

    /**
     * Reruns the whole class fetch, including the first-class auto-selection when nothing is
     * selected.
     */
    fun retryClasses() = bootstrap()

    fun selectClass(id: Int) {
        // Reselecting the current class is a no-op only once its courses are loaded. If the course
        // list is empty, for example after a failed fetch, the same id refetches everything.
        if (id == selectedClassId && courses.isNotEmpty()) return
        selectedClassId = id
        selectedCourseId = 0
        courses = emptyList()
        students = emptyList()
        // The homework and discipline lists are kept but marked stale, so the next loadHomework or
        // loadDiscipline call refetches them for the new class.
        homeworkLoaded = false
        disciplineLoaded = false
        scope.launch {
            coursesLoading = true
            // A reply for a class that is no longer selected leaves the newer class's courses alone.
            when (val r = app.api.teacherCourses(id)) {
                is ApiResult.Ok -> if (id == selectedClassId) {
                    courses = r.value
                    if (courses.isNotEmpty()) selectedCourseId = courses.first().id
                }
                else -> if (id == selectedClassId) courses = emptyList()
            }
            coursesLoading = false
            // Runs whether or not the courses call succeeded. It reads selectedClassId afresh, so
            // if another class was picked meanwhile, it fetches that class's students.
            loadStudents()
        }
    }

    fun selectCourse(id: Int) {
        if (id == selectedCourseId) return
        selectedCourseId = id
        // Only marks homework stale and fetches nothing, so the screen must call loadHomework
        // afterwards to see the new course's homework.
        homeworkLoaded = false
    }

    fun loadStudents() {
        // The id is read before launching, so the request is for the class selected at call time,
        // and its reply is kept only while that class is still selected.
        val cid = selectedClassId
        // With no class selected, the call returns without touching the loading or error fields.
        if (cid <= 0) return
        scope.launch {
            studentsLoading = true
            studentsError = null
            when (val r = app.api.teacherStudents(cid)) {
                is ApiResult.Ok -> if (cid == selectedClassId) students = r.value
                is ApiResult.Http -> studentsError = r.message
                is ApiResult.Network -> studentsError = r.message
                ApiResult.Unauthorized -> studentsError = "نشست منقضی شده است."
            }
            studentsLoading = false
        }
    }

    fun loadSchedule(force: Boolean = false) {
        if (scheduleLoaded && !force) return
        scope.launch {
            scheduleLoading = true
            scheduleError = null
            when (val r = app.api.teacherSchedule()) {
                is ApiResult.Ok -> { schedule = r.value; scheduleLoaded = true }
                is ApiResult.Http -> scheduleError = r.message
                is ApiResult.Network -> scheduleError = r.message
                ApiResult.Unauthorized -> scheduleError = "نشست منقضی شده است."
            }
            scheduleLoading = false
        }
    }

    fun loadHomework(force: Boolean = false) {
        val cid = selectedClassId
        val crid = selectedCourseId
        // Both a class and a course are required. A missing one returns before the loaded check,
        // so nothing changes.
        if (cid <= 0 || crid <= 0) return
        if (homeworkLoaded && !force) return
        scope.launch {
            homeworkLoading = true
            homeworkError = null
            when (val r = app.api.teacherHomework(cid, crid)) {
                // Kept only while the same class and course are still selected.
                is ApiResult.Ok -> if (cid == selectedClassId && crid == selectedCourseId) {
                    // Only a kept reply sets the loaded flag, so a dropped stale reply leaves
                    // homeworkLoaded false and the next call refetches.
                    homework = r.value; homeworkLoaded = true
                }
                is ApiResult.Http -> homeworkError = r.message
                is ApiResult.Network -> homeworkError = r.message
                ApiResult.Unauthorized -> homeworkError = "نشست منقضی شده است."
            }
            // Cleared even when the reply was dropped as stale, while any request started for the
            // newer selection may still be running.
            homeworkLoading = false
        }
    }

    fun loadDiscipline(force: Boolean = false) {
        val cid = selectedClassId
        // Discipline depends only on the class, so changing the course does not mark it stale.
        if (cid <= 0) return
        if (disciplineLoaded && !force) return
        scope.launch {
            disciplineLoading = true
            disciplineError = null
            when (val r = app.api.teacherDiscipline(cid)) {
                is ApiResult.Ok -> if (cid == selectedClassId) { discipline = r.value; disciplineLoaded = true }
                is ApiResult.Http -> disciplineError = r.message
                is ApiResult.Network -> disciplineError = r.message
                ApiResult.Unauthorized -> disciplineError = "نشست منقضی شده است."
            }
            disciplineLoading = false
        }
    }

    /**
     * Selection and a non-empty scores list are checked before anything is launched. Those
     * failures call onDone before this method returns, while server outcomes call it later from
     * the coroutine.
     */
    fun saveGrades(
        period: String,
        scores: List<Triple<Int, Double?, String?>>,
        onDone: (Boolean, String?) -> Unit,
    ) {
        val cid = selectedClassId
        val crid = selectedCourseId
        if (cid <= 0 || crid <= 0) {
            onDone(false, "کلاس و درس را انتخاب کنید.")
            return
        }
        if (scores.isEmpty()) {
            onDone(false, "حداقل یک نمره وارد کنید.")
            return
        }
        scope.launch {
            saving = true
            when (val r = app.api.saveMonthlyGrades(cid, crid, period, scores)) {
                is ApiResult.Ok -> {
                    // For example, three entries in scores give a message ending in 3. lastSaved
                    // is not cleared on failure, so it keeps showing the last successful save.
                    lastSaved = "ذخیره شد · ${scores.size} نمره"
                    onDone(true, null)
                }
                is ApiResult.Http -> onDone(false, r.message)
                is ApiResult.Network -> onDone(false, r.message)
                ApiResult.Unauthorized -> onDone(false, "نشست منقضی شده است.")
            }
            saving = false
        }
    }

    fun saveAttendance(
        date: String,
        period: String,
        records: List<AttendanceRecord>,
        onDone: (Boolean, String?) -> Unit,
    ) {
        val cid = selectedClassId
        // Only a class is required here; date, period and records go to the API unchecked.
        if (cid <= 0) {
            onDone(false, "کلاس را انتخاب کنید.")
            return
        }
        scope.launch {
            saving = true
            when (val r = app.api.saveAttendance(cid, date, period, records)) {
                is ApiResult.Ok -> onDone(true, null)
                is ApiResult.Http -> onDone(false, r.message)
                is ApiResult.Network -> onDone(false, r.message)
                ApiResult.Unauthorized -> onDone(false, "نشست منقضی شده است.")
            }
            saving = false
        }
    }

    fun createHomework(
        title: String,
        description: String,
        dueDate: String,
        onDone: (Boolean, String?) -> Unit,
    ) {
        val cid = selectedClassId
        val crid = selectedCourseId
        if (cid <= 0 || crid <= 0) {
            onDone(false, "کلاس و درس را انتخاب کنید.")
            return
        }
        scope.launch {
            // The saving flag is not raised here, so a screen watching it shows no progress during
            // homework creation.
            when (val r = app.api.createHomework(cid, crid, title, description, dueDate)) {
                is ApiResult.Ok -> {
                    onDone(true, null)
                    // Refetches with force after onDone returns. It uses whichever class and
                    // course are selected at that moment and does nothing if either is unset.
                    loadHomework(force = true)
                }
                is ApiResult.Http -> onDone(false, r.message)
                is ApiResult.Network -> onDone(false, r.message)
                ApiResult.Unauthorized -> onDone(false, "نشست منقضی شده است.")
            }
        }
    }

    fun loadNotifications(force: Boolean = false) {
        if (notificationsLoaded && !force) return
        scope.launch {
            notificationsLoading = true
            notificationsError = null
            when (val r = app.api.accountNotifications()) {
                is ApiResult.Ok -> { notifications = r.value; notificationsLoaded = true }
                is ApiResult.Http -> notificationsError = r.message
                is ApiResult.Network -> notificationsError = r.message
                ApiResult.Unauthorized -> notificationsError = "نشست منقضی شده است."
            }
            notificationsLoading = false
        }
    }

    fun markNotificationRead(id: Int) {
        scope.launch {
            // Failures are ignored and the list stays as it was. On success, only the matching
            // entry is replaced locally, with no refetch from the server.
            when (app.api.markAccountNotificationRead(id)) {
                is ApiResult.Ok -> notifications = notifications.map {
                    // Entries are data-class copies, and rebuilding the list assigns a new list to
                    // the state field, which is what triggers recomposition.
                    if (it.id == id) it.copy(status = "read", readAt = "now") else it
                }
                else -> {}
            }
        }
    }

    fun loadSmsOutbox(force: Boolean = false) {
        // Like notifications, the outbox is not tied to the selected class and is never marked
        // stale by selection changes.
        if (smsOutboxLoaded && !force) return
        scope.launch {
            smsOutboxLoading = true
            smsOutboxError = null
            when (val r = app.api.smsOutbox()) {
                is ApiResult.Ok -> { smsOutbox = r.value; smsOutboxLoaded = true }
                is ApiResult.Http -> smsOutboxError = r.message
                is ApiResult.Network -> smsOutboxError = r.message
                ApiResult.Unauthorized -> smsOutboxError = "نشست منقضی شده است."
            }
            smsOutboxLoading = false
        }
    }

    /**
     * Stores the outcome in passwordMessage as well as passing it to onDone. The message is
     * cleared at the start, so an old result is not shown while a new request runs.
     */
    fun changePassword(oldPassword: String, newPassword: String, onDone: (Boolean, String?) -> Unit) {
        scope.launch {
            passwordBusy = true
            passwordMessage = null
            when (val r = app.api.changePassword(oldPassword, newPassword)) {
                is ApiResult.Ok -> {
                    passwordMessage = "رمز عبور با موفقیت تغییر کرد."
                    onDone(true, null)
                }
                is ApiResult.Http -> {
                    passwordMessage = r.message
                    onDone(false, r.message)
                }
                is ApiResult.Network -> {
                    passwordMessage = r.message
                    onDone(false, r.message)
                }
                ApiResult.Unauthorized -> {
                    passwordMessage = "نشست منقضی شده است."
                    onDone(false, "نشست منقضی شده است.")
                }
            }
            // Cleared after every branch, re-enabling the form only after onDone has run.
            passwordBusy = false
        }
    }
}
