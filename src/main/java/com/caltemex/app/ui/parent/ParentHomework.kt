package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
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

/** The homework given to the selected child's class, with its course and due date. */
@Composable
fun ParentHomework(controller: ParentController) {
    LaunchedEffect(controller.selectedChildId) { controller.loadHomework() }
    when {
        controller.selectedChildId <= 0 -> EmptyBox("ابتدا فرزند را انتخاب کنید.")
        controller.homeworkLoading -> LoadingBox()
        controller.homeworkError != null -> ErrorBox(controller.homeworkError!!) { controller.loadHomework(true) }
        controller.homework.isEmpty() -> EmptyBox("تکلیفی برای کلاس این دانش‌آموز ثبت نشده است.")
        else -> controller.homework.forEach { hw ->
            SectionCard(hw.title ?: "تکلیف", Icons.Filled.Assignment) {
                Text(
                    listOfNotNull(hw.courseName, "مهلت ${dateOnly(hw.dueDate)}").joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                )
                if (!hw.description.isNullOrBlank()) {
                    Text(hw.description, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
