/*
 * Assembles the monthly grade sheet as one LazyColumn: class and month chips, the course picker,
 * one editable item per student, then GradeEntryActions and the latest message. Scores, comments,
 * the month, the message and its error flag are MutableState objects held here and passed as they
 * are to the items and the actions, which read and write them directly. Because scores and
 * comments are remembered with class and course as keys, switching either starts an empty sheet,
 * while the month and the message remain.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.teal

/** The school year's months, the periods of the monthly grades. */
private val GRADE_PERIODS = listOf("مهر", "آبان", "آذر", "دی", "بهمن", "اسفند", "فروردین", "اردیبهشت", "خرداد")

/**
 * Monthly grades of the selected class and course: one score (and comment) per student, saved
 * with GradeEntryActions for the manager's approval.
 */
@Composable
fun TeacherGradeEntry(controller: TeacherController) {
    // Month selection survives class and course changes and starts at the first month in
    // GRADE_PERIODS.
    val period = remember { mutableStateOf(GRADE_PERIODS.first()) }
    // Entered scores belong to one class and course; choosing another starts an empty sheet.
    val values = remember(controller.selectedClassId, controller.selectedCourseId) { mutableStateOf(emptyMap<Int, String>()) }
    val comments = remember(controller.selectedClassId, controller.selectedCourseId) { mutableStateOf(emptyMap<Int, String>()) }
    // Error flag that colours the message; set together with it.
    val isError = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val students = controller.students
    // One FocusRequester per student, rebuilt whenever the students list changes, so requester i
    // always belongs to row i.
    val focusRequesters = remember(students) { List(students.size) { FocusRequester() } }

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp)) {
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TeacherClassPicker(controller)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    GRADE_PERIODS.forEach { p ->
                        FilterChip(selected = p == period.value, onClick = { period.value = p }, label = { Text(p) })
                    }
                }
            }
        }
        // Content is an extension on LazyItemScope declared inside TeacherCoursePicker, so it is
        // called through with() from within this item's scope; the Box only adds padding.
        item { Box(Modifier.padding(horizontal = 16.dp)) { with(TeacherCoursePicker(controller)) { Content() } } }
        when {
            // Same order as attendance: loading, then error, then empty, then rows.
            controller.studentsLoading -> item { LoadingBox() }
            controller.studentsError != null -> item { ErrorBox(controller.studentsError!!) { controller.loadStudents() } }
            // Otherwise items are counted by index, keyed on student ids through ItemKeyLambda
            // with a content type from ItemContentTypeLambda, and each index is drawn by
            // StudentGradeItem with the shared requesters and state holders.
            students.isEmpty() -> item { EmptyBox("دانش‌آموزی در این کلاس نیست.") }
            else -> items(
                count = students.size,
                key = ItemKeyLambda({ _, s -> s.id }, students),
                contentType = ItemContentTypeLambda(students),
            ) { i -> StudentGradeItem(i, students, focusRequesters, values, comments, message) }
        }
        // The actions item is added in every case and gets the same state holders, so a save reads
        // exactly what the rows wrote.
        item { GradeEntryActions(controller, students, period, values, isError, message, comments) }
        // Shown only when a message is set, in danger colour if isError is true and teal
        // otherwise.
        message.value?.let {
            item {
                Text(
                    it,
                    color = if (isError.value) danger else teal,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
        }
    }
}
