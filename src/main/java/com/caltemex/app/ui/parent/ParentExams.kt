/*
 * Lists the exams for the selected child from ParentController, using the same checks in the same
 * order as the other parent tabs: no child, loading, error, empty, then one card per exam. The
 * load runs again whenever the selected child changes.
 */
package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Quiz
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
import com.caltemex.app.ui.theme.textMuted

/** The exams planned for the selected child's class. */
@Composable
fun ParentExams(controller: ParentController) {
    // Restarts whenever selectedChildId changes. The retry button passes true to the same loader.
    LaunchedEffect(controller.selectedChildId) { controller.loadExams() }
    when {
        // Ids of zero or below mean no child is chosen, so nothing is loaded or shown.
        controller.selectedChildId <= 0 -> EmptyBox("ابتدا فرزند را انتخاب کنید.")
        controller.examsLoading -> LoadingBox()
        controller.examsError != null -> ErrorBox(controller.examsError!!) { controller.loadExams(true) }
        controller.exams.isEmpty() -> EmptyBox("آزمونی برای این دانش‌آموز ثبت نشده است.")
        else -> controller.exams.forEach { exam ->
            SectionCard(exam.title ?: "آزمون", Icons.Filled.Quiz) {
                // listOfNotNull drops missing parts before joining. For example, with no exam type
                // the line reads course · date, with no empty segment.
                Text(
                    listOfNotNull(exam.courseName, exam.examType, dateOnly(exam.examDate)).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                )
                // The description line is left out when it is null, empty or blank.
                if (!exam.description.isNullOrBlank()) {
                    Text(exam.description, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
