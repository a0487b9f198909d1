/*
 * Builds the admin screen for school classes and teaching staff on top of a shared
 * AdminController, which holds the loaded lists, their loading and error flags, and a busy flag.
 * On entry it asks the controller to load classes, staff and courses, then renders each list with
 * loading, error, empty or content states. Buttons in the lists only set local state, and that
 * state decides which of five dialogs is composed below the scrolling column. Each dialog checks
 * its inputs locally, calls one controller action with an (ok, message) callback, and closes
 * itself on success or shows the message on failure.
 */
package com.caltemex.app.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Class
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.model.AdminClassRow
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.KeyValueRow
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.theme.cardBorder
import com.caltemex.app.ui.theme.textMuted

/**
 * Keeps dialog visibility in plain remember state rather than saveable state, so an open dialog
 * and its inputs are lost on a configuration change.
 */
@Composable
fun AdminClassesScreen(controller: AdminController) {
    // Keyed on Unit, so the three loads start once when the screen enters composition, not again
    // when controller state changes trigger a recomposition.
    LaunchedEffect(Unit) {
        controller.loadClasses()
        controller.loadStaff()
        controller.loadCourses()
    }

    // The two create forms are toggled by booleans, while the per-row dialogs are open whenever
    // their holder is non-null and closed by resetting it to null.
    val (showClassForm, setShowClassForm) = remember { mutableStateOf(false) }
    val (showTeacherForm, setShowTeacherForm) = remember { mutableStateOf(false) }
    val (assigningStudentsFor, setAssigningStudentsFor) = remember { mutableStateOf<AdminClassRow?>(null) }
    val (teacherFor, setTeacherFor) = remember { mutableStateOf<AdminClassRow?>(null) }
    // Holds a staff row id, not a class, because course linking starts from a teacher in the staff
    // list.
    val (coursesFor, setCoursesFor) = remember { mutableStateOf<Int?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // The when below tests loading, then error, then emptiness, and the first two apply only
        // while the list is empty. A reload over existing rows therefore keeps showing the old
        // rows, and an error with rows present is not displayed here.
        SectionCard("کلاس‌ها", Icons.Filled.Class) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilledTonalButton(
                    onClick = { setShowClassForm(true) },
                    shape = RoundedCornerShape(14.dp),
                ) { Text("کلاس جدید") }
                Text(
                    "برای اتصال دانش‌آموزان، دکمهٔ «دانش‌آموزان» هر کلاس را بزنید.",
                    modifier = Modifier.align(Alignment.CenterVertically),
                    color = textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            when {
                controller.classesLoading && controller.classes.isEmpty() -> LoadingBox()
                controller.classesError != null && controller.classes.isEmpty() ->
                    ErrorBox(controller.classesError!!, { controller.loadClasses() })
                controller.classes.isEmpty() ->
                    EmptyBox("کلاسی تعریف نشده است. با دکمهٔ «کلاس جدید» شروع کنید.")
                else -> controller.classes.forEach { row ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                        border = BorderStroke(1.dp, cardBorder),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(row.name, style = MaterialTheme.typography.titleSmall)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each button stores the whole row, so the dialog has both the id
                                // it sends and the name it shows in its title.
                                TextButton(onClick = { setTeacherFor(row) }) { Text("دبیر") }
                                TextButton(onClick = { setAssigningStudentsFor(row) }) { Text("دانش‌آموزان") }
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        SectionCard("دبیران و کادر", Icons.Filled.People) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilledTonalButton(
                    onClick = { setShowTeacherForm(true) },
                    shape = RoundedCornerShape(14.dp),
                ) { Text("دبیر جدید") }
            }
            when {
                // Uses the same loading, error and empty ordering as the class list, with the
                // retry wired to loadStaff.
                controller.staffLoading && controller.staff.isEmpty() -> LoadingBox()
                controller.staffError != null && controller.staff.isEmpty() ->
                    ErrorBox(controller.staffError!!, { controller.loadStaff() })
                // The else branch renders at most the first 80 staff rows, and anything past that
                // is not listed.
                controller.staff.isEmpty() ->
                    EmptyBox("دبیری ثبت نشده است.")
                else -> controller.staff.take(80).forEach { row ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // The weight makes the text column take the remaining width, which
                            // pushes the link button to the end of the row.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    row.fullName.ifBlank { "بدون نام" },
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // The count is formatted through toPersianDigits so it matches the
                                // Persian labels around it.
                                KeyValueRow(
                                    "کلاس‌ها",
                                    row.assignmentCount.toString().toPersianDigits(),
                                )
                                // The phone row is skipped both when the phone is null and when it
                                // is blank.
                                row.phone?.takeIf { it.isNotBlank() }?.let {
                                    KeyValueRow("همراه", it)
                                }
                            }
                            // Passes the staff row id, which AssignCourseDialog receives as its
                            // teacherId.
                            TextButton(onClick = { setCoursesFor(row.id) }) { Text("اتصال درس") }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
    }

    // Each dialog is composed only while its flag or holder is set, and its onDismiss clears that
    // same state. This removes the dialog from composition, so its remembered fields start empty
    // the next time it opens.
    if (showClassForm) CreateClassDialog(controller) { setShowClassForm(false) }
    if (showTeacherForm) CreateTeacherDialog(controller) { setShowTeacherForm(false) }
    assigningStudentsFor?.let { AssignStudentsDialog(controller, it) { setAssigningStudentsFor(null) } }
    teacherFor?.let { SetTeacherDialog(controller, it) { setTeacherFor(null) } }
    coursesFor?.let { AssignCourseDialog(controller, it) { setCoursesFor(null) } }
}

// ---------------------------------------------------------------------------
//  Dialogs
// ---------------------------------------------------------------------------

@Composable
private fun CreateClassDialog(controller: AdminController, onDismiss: () -> Unit) {
    val (name, setName) = remember { mutableStateOf("") }
    val (grade, setGrade) = remember { mutableStateOf("") }
    val (classCode, setClassCode) = remember { mutableStateOf("") }
    val (room, setRoom) = remember { mutableStateOf("") }
    val (capacity, setCapacity) = remember { mutableStateOf("") }
    // Zero stands for no homeroom teacher, matching the first picker option built just below.
    val (teacherId, setTeacherId) = remember { mutableStateOf(0) }
    val (localError, setLocalError) = remember { mutableStateOf<String?>(null) }

    // Rebuilds the options whenever controller.staff changes, with the no-teacher entry always
    // first. A staff member with a blank name falls back to a label built from their id.
    val teacherOptions = remember(controller.staff) {
        listOf(AdminPickOption(0, "بدون دبیر")) +
            controller.staff.map { row ->
                AdminPickOption(row.id, row.fullName.ifBlank { "دبیر ${row.id}" })
            }
    }

    AdminFormDialog(
        title = "کلاس جدید",
        busy = controller.busy,
        error = localError,
        confirmLabel = "ساخت کلاس",
        onDismiss = onDismiss,
        onConfirm = {
            val trimmedName = name.trim()
            if (trimmedName.isBlank()) {
                // A name that is empty or only whitespace stops the confirm lambda here through
                // the labelled return, so nothing reaches the controller.
                setLocalError("نام کلاس الزامی است.")
                return@AdminFormDialog
            }
            setLocalError(null)
            controller.createClass(
                name = trimmedName,
                grade = grade.trim(),
                classCode = classCode.trim(),
                homeRoomTeacherId = teacherId,
                capacity = capacity.toIntOrNull() ?: 0,
                roomLabel = room.trim(),
            ) { ok, message ->
                if (ok) onDismiss() else setLocalError(message)
            }
        },
    ) {
        // Grade, code and room are sent trimmed. Capacity is parsed with toIntOrNull and falls
        // back to 0, so "30" sends 30 while "" or "abc" sends 0.
        AdminField("نام کلاس (مثلاً ۷۰۱)", name, setName)
        Spacer(Modifier.height(8.dp))
        AdminFieldRow(
            left = { AdminField("پایه", grade, setGrade) },
            right = { AdminField("کد کلاس", classCode, setClassCode) },
        )
        Spacer(Modifier.height(8.dp))
        AdminFieldRow(
            left = { AdminField("اتاق / کلاس", room, setRoom) },
            right = { AdminField("ظرفیت", capacity, setCapacity, numeric = true) },
        )
        Spacer(Modifier.height(8.dp))
        // The picker writes its selection straight into teacherId, which goes out as
        // homeRoomTeacherId, including 0 when no teacher is chosen.
        AdminPicker(
            label = "دبیر کلاس",
            options = teacherOptions,
            selected = teacherId,
            onSelect = setTeacherId,
        )
    }
}

@Composable
private fun CreateTeacherDialog(controller: AdminController, onDismiss: () -> Unit) {
    val (firstName, setFirstName) = remember { mutableStateOf("") }
    val (lastName, setLastName) = remember { mutableStateOf("") }
    val (nationalId, setNationalId) = remember { mutableStateOf("") }
    val (phone, setPhone) = remember { mutableStateOf("") }
    val (subject, setSubject) = remember { mutableStateOf("") }
    val (localError, setLocalError) = remember { mutableStateOf<String?>(null) }

    AdminFormDialog(
        title = "دبیر جدید",
        busy = controller.busy,
        error = localError,
        confirmLabel = "ثبت دبیر",
        onDismiss = onDismiss,
        onConfirm = {
            if (firstName.isBlank() || lastName.isBlank()) {
                // The name checks use isBlank on the raw text, and only the values passed to
                // createTeacher are trimmed.
                setLocalError("نام و نام خانوادگی الزامی است.")
                return@AdminFormDialog
            }
            if (nationalId.isBlank() || phone.length < 10) {
                // The phone length is measured before trimming: an 11-digit number passes, 9
                // characters fail, and surrounding spaces count toward the 10.
                setLocalError("کد ملی و شمارهٔ همراه برای ساخت حساب ورود دبیر لازم است.")
                return@AdminFormDialog
            }
            setLocalError(null)
            controller.createTeacher(
                firstName = firstName.trim(),
                lastName = lastName.trim(),
                nationalId = nationalId.trim(),
                phone = phone.trim(),
                specialty = subject.trim(),
            ) { ok, message ->
                if (ok) onDismiss() else setLocalError(message)
            }
        },
    ) {
        AdminFieldRow(
            left = { AdminField("نام", firstName, setFirstName) },
            right = { AdminField("نام خانوادگی", lastName, setLastName) },
        )
        Spacer(Modifier.height(8.dp))
        AdminField("کد ملی (نام کاربری دبیر)", nationalId, setNationalId, numeric = true)
        Spacer(Modifier.height(8.dp))
        AdminField("همراه (رمز اولیه)", phone, setPhone, numeric = true)
        Spacer(Modifier.height(8.dp))
        AdminField("درس", subject, setSubject)
    }
}

/**
 * Lets the admin tick several students and attach them all to one class in a single controller
 * call.
 */
@Composable
private fun AssignStudentsDialog(
    controller: AdminController,
    classRow: AdminClassRow,
    onDismiss: () -> Unit,
) {
    val (localError, setLocalError) = remember { mutableStateOf<String?>(null) }
    // A snapshot state list of selected student ids. Reading it in the confirm label and in the
    // checkboxes makes both update on every toggle.
    val selections = remember { mutableStateListOf<Int>() }

    // Students are fetched only if the controller has none loaded yet, so an already loaded list
    // is reused as is.
    LaunchedEffect(Unit) {
        if (controller.students.isEmpty()) controller.loadStudents()
    }

    // Excludes students already in this class. A null classId counts as 0, so students without a
    // class are included. The list recomputes when loadStudents replaces controller.students.
    val candidates = remember(controller.students) {
        controller.students.filter { (it.classId ?: 0) != classRow.id }
    }

    val title = "اتصال دانش‌آموز به «${classRow.name}»"

    AdminFormDialog(
        title = title,
        busy = controller.busy,
        error = localError,
        confirmLabel = if (selections.isEmpty()) "انتخاب کنید" else "اتصال ${selections.size.toString().toPersianDigits()} نفر",
        onDismiss = onDismiss,
        onConfirm = {
            if (selections.isEmpty()) {
                setLocalError("دست‌کم یک دانش‌آموز را انتخاب کنید.")
                return@AdminFormDialog
            }
            setLocalError(null)
            controller.assignStudentsToClass(classRow.id, selections.toList()) { ok, message ->
                if (ok) onDismiss() else setLocalError(message)
            }
        },
    ) {
        Text(
            "دانش‌آموزان بدون کلاس یا کلاس دیگر در این فهرست آمده‌اند.",
            color = textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(6.dp))
        // The explanatory note stays visible even when no candidates remain. Only the first 120
        // candidates get a checkbox, so students past that cannot be selected here.
        if (candidates.isEmpty()) {
            Text("دانش‌آموز دیگری برای اتصال پیدا نشد.", style = MaterialTheme.typography.bodySmall)
        }
        candidates.take(120).forEach { student ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A box is shown as checked when its id is in selections. A box that is checked
                // adds its id and one that is unchecked removes it by value (not by index), so an
                // id is never stored twice.
                Checkbox(
                    checked = selections.contains(student.id),
                    onCheckedChange = { checked ->
                        if (checked) selections.add(student.id) else selections.remove(student.id)
                    },
                )
                Column(Modifier.weight(1f)) {
                    Text(student.fullName.ifBlank { "بدون نام" }, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        student.className?.takeIf { it.isNotBlank() }?.let { "اکنون در کلاس $it" } ?: "بدون کلاس",
                        color = textMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun SetTeacherDialog(
    controller: AdminController,
    classRow: AdminClassRow,
    onDismiss: () -> Unit,
) {
    // Starts at 0, which matches none of the options because this picker has no no-teacher entry,
    // so the admin must pick someone. It does not preselect the class's current teacher.
    val (teacherId, setTeacherId) = remember { mutableStateOf(0) }
    val (localError, setLocalError) = remember { mutableStateOf<String?>(null) }
    val options = remember(controller.staff) {
        controller.staff.map { AdminPickOption(it.id, it.fullName.ifBlank { "دبیر ${it.id}" }) }
    }
    val title = "دبیر کلاس «${classRow.name}»"

    AdminFormDialog(
        title = title,
        busy = controller.busy,
        error = localError,
        confirmLabel = "ذخیره",
        onDismiss = onDismiss,
        onConfirm = {
            if (teacherId <= 0) {
                setLocalError("یک دبیر انتخاب کنید.")
                return@AdminFormDialog
            }
            setLocalError(null)
            controller.setClassTeacher(classRow.id, teacherId) { ok, message ->
                if (ok) onDismiss() else setLocalError(message)
            }
        },
    ) {
        AdminPicker("دبیر", options, teacherId, setTeacherId)
    }
}

/**
 * teacherId is the staff row id handed over from the staff list. The admin picks the class and the
 * course, and all three ids are sent together.
 */
@Composable
private fun AssignCourseDialog(
    controller: AdminController,
    teacherId: Int,
    onDismiss: () -> Unit,
) {
    val (classId, setClassId) = remember { mutableStateOf(0) }
    val (courseId, setCourseId) = remember { mutableStateOf(0) }
    val (localError, setLocalError) = remember { mutableStateOf<String?>(null) }

    // Unlike the student load, this reloads courses every time the dialog opens, even if the
    // controller already has some.
    LaunchedEffect(Unit) { controller.loadCourses() }

    val classOptions = remember(controller.classes) {
        controller.classes.map { AdminPickOption(it.id, it.name) }
    }
    // Appends the grade to the course name only when a grade is present and non-blank. For
    // example, a course named Math with grade 7 is labelled "Math · پایه 7", and with a null grade
    // it is labelled just "Math".
    val courseOptions = remember(controller.courses) {
        controller.courses.map { course ->
            AdminPickOption(
                course.id,
                course.name + (course.grade?.takeIf { it.isNotBlank() }?.let { grade -> " · پایه $grade" } ?: ""),
            )
        }
    }

    AdminFormDialog(
        title = "اتصال درس و کلاس به دبیر",
        busy = controller.busy,
        error = localError,
        confirmLabel = "اتصال",
        onDismiss = onDismiss,
        onConfirm = {
            if (classId <= 0 || courseId <= 0) {
                setLocalError("کلاس و درس را انتخاب کنید.")
                return@AdminFormDialog
            }
            setLocalError(null)
            controller.assignTeacherCourse(teacherId, classId, courseId) { ok, message ->
                if (ok) onDismiss() else setLocalError(message)
            }
        },
    ) {
        AdminPicker("کلاس", classOptions, classId, setClassId)
        Spacer(Modifier.height(8.dp))
        // With no courses the course picker is not shown, so courseId stays 0 and the confirm
        // check above keeps rejecting the form.
        if (courseOptions.isEmpty()) {
            Text(
                "درسی تعریف نشده است. ابتدا از بخش دروس درس بسازید.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            AdminPicker("درس", courseOptions, courseId, setCourseId)
        }
    }
}
