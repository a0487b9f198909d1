/*
 * Shows the weekly timetable of the child chosen in the shared ParentController, which holds the
 * loading flag, error and rows this screen reads. Exactly one state is drawn, tested in this
 * order: no child, loading, error, no rows, then the timetable grouped by day.
 */
package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.theme.textMuted

/** The selected child's weekly timetable, one card per day in the order the server sends. */
@Composable
fun ParentSchedule(controller: ParentController) {
    // Keyed on the child, so a switch of child loads that child's timetable.
    LaunchedEffect(controller.selectedChildId) { controller.loadSchedule() }
    when {
        // An id of zero or less means no child is chosen yet. This branch comes first, so nothing
        // from an earlier child's load shows.
        controller.selectedChildId <= 0 -> EmptyBox("ابتدا فرزند را انتخاب کنید.")
        controller.scheduleLoading -> LoadingBox()
        controller.scheduleError != null -> ErrorBox(controller.scheduleError!!) { controller.loadSchedule(true) }
        controller.schedule.isEmpty() -> EmptyBox("برنامهٔ هفتگی برای این دانش‌آموز ثبت نشده است.")
        else -> controller.schedule.groupBy { it.day ?: "—" }.forEach { (day, rows) ->
            SectionCard(day, Icons.Filled.CalendarMonth) {
                // groupBy orders days by their first row and keeps server order within a day. Rows
                // of one day that are not next to each other still join one card: Sat p1, Sun p1,
                // Sat p2 gives Sat (p1, p2) then Sun (p1). Rows with no day go under a dash.
                rows.forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        // The period sits in a fixed 90 dp column, so course names line up from
                        // row to row. A missing period shows as a dash.
                        Text(
                            (row.period ?: "—").toPersianDigits(),
                            modifier = Modifier.width(90.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = textMuted,
                        )
                        // weight(1f) gives the course column whatever width the 90 dp period
                        // column leaves.
                        Column(Modifier.weight(1f)) {
                            Text(row.courseName ?: "—", style = MaterialTheme.typography.bodyMedium)
                            // Teacher and room are optional; the line is left out when both are missing.
                            val meta = listOfNotNull(row.teacherName, row.room?.let { "اتاق $it" }).joinToString(" · ")
                            if (meta.isNotBlank()) {
                                Text(meta, style = MaterialTheme.typography.labelSmall, color = textMuted)
                            }
                        }
                    }
                }
            }
            // The spacer follows every card, the last one too.
            Spacer(Modifier.height(10.dp))
        }
    }
}
