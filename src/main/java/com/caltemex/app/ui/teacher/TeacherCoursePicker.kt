/*
 * Renders a card of selectable chips, one per course that the controller exposes, and sends each
 * tap back to the controller's selectCourse with that course's id. A chip shows as selected when
 * its id equals controller.selectedCourseId, so selection lives in the controller; this code only
 * reads it and reports taps. Content is an extension on LazyItemScope, so it can only be called
 * from inside a lazy list item.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.caltemex.app.core.model.TeacherCourse
import com.caltemex.app.ui.components.SectionCard

class TeacherCoursePicker(private val controller: TeacherController) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard(title = "درس‌های من در این کلاس", icon = androidx.compose.material.icons.Icons.Filled.School) {
            // First three courses on one row, the rest on a second row below.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With fewer than three courses, take(3) yields them all. With none, the row is
                // left empty.
                controller.courses.take(3).forEach { course ->
                    FilterChip(
                        selected = course.id == controller.selectedCourseId,
                        onClick = { controller.selectCourse(course.id) },
                        label = { TeacherClassesChipLabel(course = course) },
                    )
                }
            }
            // Example: with five courses, the first row holds courses 0–2 and this branch adds a
            // row for 3 and 4. With exactly three courses, the branch and its spacer are skipped.
            if (controller.courses.size > 3) {
                Spacer(Modifier.height(6.dp))
                // Every remaining course goes on this single row, however many there are, with no
                // wrapping. It has no fillMaxWidth, unlike the first row.
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Because drop(3) complements take(3), each course gets exactly one chip. Two
                    // courses sharing an id would both appear selected.
                    controller.courses.drop(3).forEach { course ->
                        FilterChip(
                            selected = course.id == controller.selectedCourseId,
                            onClick = { controller.selectCourse(course.id) },
                            label = { TeacherClassesChipLabel(course = course) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
/** Shows course and class on separate lines. */
private fun TeacherClassesChipLabel(course: TeacherCourse) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // maxLines = 1 with an ellipsis truncates long text, which keeps every chip exactly two
        // lines tall.
        Text(
            text = course.name,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = course.className,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
