/*
 * Builds one scrolling sheet: class chips, a date field starting at today, four period chips, a
 * row of three status chips per student, the save button and the last result. Marks are a local
 * map from student id to status key, and a missing entry counts as present both when drawn and
 * when saved, so only changes are stored. Saving sends one AttendanceRecord for every loaded
 * student through controller.saveAttendance and shows the outcome in teal or the danger colour.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.model.AttendanceRecord
import com.caltemex.app.core.util.nowIsoDate
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.JalaliDateField
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.teal

/** Periods are stored as their number, shown as "زنگ ۱". */
private val ATTENDANCE_PERIODS = listOf("1", "2", "3", "4")
/**
 * Pairs of stored key and shown label; the key goes into AttendanceRecord and into the chips' test
 * tags.
 */
private val ATTENDANCE_STATUSES = listOf("present" to "حاضر", "absent" to "غایب", "late" to "تأخیر")

/**
 * Attendance of the selected class for one date and period: each student is marked present,
 * absent or late (present until changed) and the whole sheet is saved at once.
 */
@Composable
fun TeacherAttendance(controller: TeacherController) {
    // date and period are remembered without keys, so they survive a class change while marks do
    // not.
    var date by remember { mutableStateOf(nowIsoDate()) }
    var period by remember { mutableStateOf(ATTENDANCE_PERIODS.first()) }
    // Keyed on the class, so marks of one class never travel to another.
    var marks by remember(controller.selectedClassId) { mutableStateOf(emptyMap<Int, String>()) }
    // Last save result; any mark change clears it, so it never describes an edited sheet.
    var message by remember { mutableStateOf<String?>(null) }
    // Chooses the danger or teal colour for the message; set on every save callback.
    var isError by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The class picker is the first item, so changing class reloads the rows beneath it.
        item { TeacherClassPicker(controller) }
        item { JalaliDateField("تاریخ", date, { date = it }) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per period; the stored value stays the plain number while the label
                // shows it in Persian digits.
                ATTENDANCE_PERIODS.forEach { p ->
                    FilterChip(selected = p == period, onClick = { period = p }, label = { Text("زنگ ${p.toPersianDigits()}") })
                }
            }
        }
        when {
            // Loading is checked before error and error before empty; only the last case draws
            // student rows.
            controller.studentsLoading -> item { LoadingBox() }
            // Retry calls controller.loadStudents.
            controller.studentsError != null -> item { ErrorBox(controller.studentsError!!) { controller.loadStudents() } }
            controller.students.isEmpty() -> item { EmptyBox("دانش‌آموزی در این کلاس نیست.") }
            else -> items(controller.students, key = { it.id }) { s ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(s.fullName, modifier = Modifier.weight(1f))
                    // A chip is selected when the stored mark, defaulting to present, equals its
                    // key; tapping absent for student 7 turns marks into {7: absent} and drops the
                    // message.
                    ATTENDANCE_STATUSES.forEach { (key, label) ->
                        FilterChip(
                            selected = (marks[s.id] ?: "present") == key,
                            onClick = { marks = marks + (s.id to key); message = null },
                            label = { Text(label) },
                            modifier = Modifier.testTag("att_${key}_${s.id}"),
                        )
                    }
                }
            }
        }
        item {
            // Disabled while the controller saves and when no students are loaded. With three
            // students and one marked late, records holds three entries: two present and one late.
            Button(
                enabled = !controller.saving && controller.students.isNotEmpty(),
                onClick = {
                    val records = controller.students.map { AttendanceRecord(it.id, marks[it.id] ?: "present") }
                    controller.saveAttendance(date, period, records) { ok, msg ->
                        isError = !ok
                        // On success the count is records.size, every loaded student and not only
                        // the changed ones; on failure the controller's msg is shown as given.
                        message = if (ok) "حضور و غیاب ${records.size.toString().toPersianDigits()} دانش‌آموز ثبت شد." else msg
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("ثبت حضور و غیاب") }
        }
        // Added only when a message exists, so otherwise the list ends at the button.
        message?.let { item { Text(it, color = if (isError) danger else teal, style = MaterialTheme.typography.bodySmall) } }
    }
}
