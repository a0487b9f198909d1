/*
 * Lists the selected child's discipline reports from ParentController. The controller's state is
 * checked in a fixed order: no child selected, loading, error, empty, then one SectionCard per
 * report. Loading starts again whenever the selected child changes, and the error box's retry
 * calls the same loader with true.
 */
package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.util.dateOnly
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.components.StatusChip
import com.caltemex.app.ui.theme.amber
import com.caltemex.app.ui.theme.textMuted

/** The discipline reports the school recorded for the selected child. */
@Composable
fun ParentDiscipline(controller: ParentController) {
    // Keyed on selectedChildId, so the effect restarts and loads again each time the parent picks
    // another child.
    LaunchedEffect(controller.selectedChildId) { controller.loadDiscipline() }
    when {
        // An id of zero or below counts as no selection and takes priority over any loading or
        // error state.
        controller.selectedChildId <= 0 -> EmptyBox("ابتدا فرزند را انتخاب کنید.")
        controller.disciplineLoading -> LoadingBox()
        // The != null check in this branch is what makes the !! on the same property hold here.
        controller.disciplineError != null -> ErrorBox(controller.disciplineError!!) { controller.loadDiscipline(true) }
        controller.discipline.isEmpty() -> EmptyBox("گزارش انضباطی برای این دانش‌آموز ثبت نشده است.")
        else -> controller.discipline.forEach { d ->
            SectionCard(d.incidentType ?: "گزارش", Icons.Filled.Gavel, action = { d.status?.let { StatusChip(it, amber) } }) {
                // A missing severity shows as a dash after the date produced by dateOnly.
                Text("${dateOnly(d.eventDate)} · ${d.severity ?: "—"}", style = MaterialTheme.typography.labelSmall, color = textMuted)
                if (!d.description.isNullOrBlank()) Text(d.description, style = MaterialTheme.typography.bodySmall)
                // The school's action and follow-up are shown only when recorded.
                if (!d.action.isNullOrBlank()) Text("اقدام: ${d.action}", style = MaterialTheme.typography.bodySmall)
                // Follow-up text is muted so it reads as secondary to the description and action
                // lines.
                if (!d.followUp.isNullOrBlank()) Text("پیگیری: ${d.followUp}", style = MaterialTheme.typography.bodySmall, color = textMuted)
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
