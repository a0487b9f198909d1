/*
 * Shows the attendance of the child chosen in the parent view. Each time the selected child id
 * changes it asks the controller to load attendance, then reads the controller's loading, error
 * and row fields to show a spinner, an error with retry, an empty message or the list. The list
 * starts with three count tiles (present, absent, late), worked out from the rows through
 * attendanceColorKey, and then one card per row whose badge colour uses the same key.
 */
package com.caltemex.app.ui.parent

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caltemex.app.core.model.AttendanceRow
import com.caltemex.app.core.util.attendanceColorKey
import com.caltemex.app.core.util.dateOnly
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.StatTile
import com.caltemex.app.ui.theme.amber
import com.caltemex.app.ui.theme.cardBorder
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.teal
import com.caltemex.app.ui.theme.textMuted

@Composable
fun ParentAttendance(controller: ParentController) {
    // Keyed on the child id, so the load runs on first show and again after every change of child.
    // It sits above the check below, so it also runs when no child is selected.
    LaunchedEffect(controller.selectedChildId) { controller.loadAttendance() }

    // An id of zero or less counts as no selection, and returning here keeps the list from
    // showing.
    if (controller.selectedChildId <= 0) {
        EmptyBox("ابتدا فرزند را انتخاب کنید.")
        return
    }
    when {
        // Branch order sets precedence: loading hides any error, and an error hides an empty
        // result. The !! on the next line depends on the null check in that same branch.
        controller.attendanceLoading -> LoadingBox()
        controller.attendanceError != null -> ErrorBox(controller.attendanceError!!, { controller.loadAttendance(true) })
        controller.attendance.isEmpty() -> Column(Modifier.padding(16.dp)) { EmptyBox("حضور و غیابی برای این دانش‌آموز ثبت نشده است.") }
        else -> {
            val rows = controller.attendance
            // Each row is scanned once per tile, and rows keyed "excused" or anything else fall
            // into no tile. For example, keys present, present, absent, excused make the tiles 2,
            // 1 and 0 for four cards.
            val present = rows.count { attendanceColorKey(it.status) == "present" }
            val absent = rows.count { attendanceColorKey(it.status) == "absent" }
            val late = rows.count { attendanceColorKey(it.status) == "late" }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    // Weight 1f on each tile splits the row into three equal widths.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        StatTile("حاضر", present.toString().toPersianDigits(), teal, Modifier.weight(1f))
                        StatTile("غایب", absent.toString().toPersianDigits(), danger, Modifier.weight(1f))
                        StatTile("تأخیر", late.toString().toPersianDigits(), amber, Modifier.weight(1f))
                    }
                }
                items(controller.attendance) { row -> AttendanceCard(row) }
            }
        }
    }
}

@Composable
private fun AttendanceCard(row: AttendanceRow) {
    val statusKey = attendanceColorKey(row.status)
    // "excused" shares amber with "late". Any other key gets the muted colour.
    val color = when (statusKey) {
        "present" -> teal
        "absent" -> danger
        "late", "excused" -> amber
        else -> textMuted
    }
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, cardBorder),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.date.dateOnly(), style = MaterialTheme.typography.titleSmall)
                // A null or blank period or note drops its line entirely rather than showing an
                // empty label.
                if (!row.period.isNullOrBlank()) {
                    Text("نوبت: ${row.period}", color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
                if (!row.note.isNullOrBlank()) {
                    Text(row.note, color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The badge fills with its own status colour at 12% opacity, and
            // RoundedCornerShape(50) is a percentage, which gives a pill shape.
            Box(
                Modifier
                    .background(color.copy(alpha = 0.12f), RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            ) {
                // Shows the raw status text, not the colour key, with a dash when the status is
                // null.
                Text(row.status ?: "—", color = color, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
