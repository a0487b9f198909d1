/*
 * Renders a teacher's class view from the state held by a TeacherController, choosing exactly one
 * branch: class loading, class error, no classes, or a scrolling list. The list shows the class
 * picker, then one collapsible card per class, then a course catalog if there are courses, then
 * the selected class's students, then a closing note. Each card shows only the optional fields
 * that carry a usable value. Retry buttons call back into the controller: retryClasses for the
 * class list and loadStudents for the students. The composable keeps no state of its own;
 * everything it shows is read from the controller.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caltemex.app.R
import com.caltemex.app.ui.components.CollapsibleCard
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.LabelValue
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.truncate

/**
 * Teacher's classes screen: loading, error and empty states, otherwise the
 * classes section, the courses catalog (when present) and a closing note.
 */
@Composable
fun TeacherClasses(controller: TeacherController) {
    // Order of the branches matters: loading is checked before the error, and the error before
    // emptiness, so a failed load with an empty class list shows the error box instead of the
    // empty message.
    when {
        controller.classesLoading ->
            LoadingBox("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0644\u0627\u0633\u200c\u0647\u0627\u2026")

        controller.classesError != null ->
            Box(Modifier.padding(16.dp)) {
                // The error box gets the same 16dp padding as the empty box below, and its retry
                // asks the controller to fetch the classes again.
                ErrorBox(controller.classesError!!, onRetry = { controller.retryClasses() })
            }

        // Reached only when loading is false and classesError is null, so the empty message means
        // the load finished with no classes.
        controller.classes.isEmpty() -> Box(Modifier.padding(16.dp)) {
            EmptyBox("\u0647\u06cc\u0686 \u06a9\u0644\u0627\u0633\u06cc \u0628\u0647 \u0627\u06cc\u0646 \u062d\u0633\u0627\u0628 \u062f\u0628\u06cc\u0631 \u062a\u062e\u0635\u06cc\u0635 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0628\u0627 \u0645\u062f\u06cc\u0631 \u0645\u062f\u0631\u0633\u0647 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.")
        }

        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Choosing a class here loads its courses (the catalog below) and its students.
            item { TeacherClassPicker(controller) }

            // The whole class section is one lazy item, so all class cards are composed together
            // and not one at a time as they scroll into view.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The count comes from classes.size; with three classes the header reads the
                    // heading, then "(3 " plus the class unit string and ")".
                    Text(
                        "${stringResource(R.string.teacher_classes_heading)} (${controller.classes.size} ${stringResource(R.string.common_unit_class)})",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(bottom = 2.dp),
                    )

                    // studentCount feeds the same string resource twice: once in the card title
                    // and once as a highlighted line inside the card body.
                    controller.classes.forEach { cls ->
                        CollapsibleCard(
                            emoji = "🏫",
                            title = "${cls.name} — ${stringResource(R.string.teacher_class_students, cls.studentCount)}",
                        ) {
                            // A homeroom that is null, empty or only whitespace hides the row; it
                            // has no spacer before it because it is the first row in the card.
                            cls.homeroom?.takeIf { it.isNotBlank() }?.let {
                                Text("${stringResource(R.string.teacher_class_homeroom)}: $it")
                            }
                            // gradeLevel shows only when it is above zero, so null, 0 and negative
                            // values all hide the row.
                            cls.gradeLevel?.takeIf { it > 0 }?.let {
                                // The spacer sits inside the let so that the gap appears only
                                // together with its row.
                                Spacer(Modifier.height(4.dp))
                                Text("${stringResource(R.string.admin_classes_level)}: $it")
                            }
                            cls.room?.takeIf { it.isNotBlank() }?.let {
                                Spacer(Modifier.height(4.dp))
                                Text("${stringResource(R.string.admin_classes_room)}: $it")
                            }
                            Spacer(Modifier.height(6.dp))
                            Text(
                                stringResource(R.string.teacher_class_students, cls.studentCount),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                            )
                            // orEmpty turns null into an empty string, so one isNotBlank check
                            // drops both missing and whitespace-only notes.
                            val notes = cls.notes.orEmpty()
                            if (notes.isNotBlank()) {
                                Spacer(Modifier.height(6.dp))
                                Text("📝 $notes", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }

            // When there are no courses, no catalog item is added at all, and no empty message is
            // shown for it.
            if (controller.courses.isNotEmpty()) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "${stringResource(R.string.teacher_classes_catalog_heading)} (${controller.courses.size} ${stringResource(R.string.common_unit_course)})",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                        )
                        controller.courses.forEach { course ->
                            CollapsibleCard(
                                emoji = "📖",
                                title = "${course.name} — ${course.gradeLevel} / ${course.unitCount} ${stringResource(R.string.common_unit_unit)}",
                            ) {
                                // A blank competencies text becomes null before it reaches
                                // LabelValue; a non-blank one is cut with truncate(240).
                                // Activities below follow the same rule.
                                LabelValue(
                                    "صلاحیت‌ها",
                                    course.competencies.takeIf { it.isNotBlank() }?.truncate(240),
                                )
                                Spacer(Modifier.height(6.dp))
                                LabelValue(
                                    "فعالیت‌ها",
                                    course.activities.takeIf { it.isNotBlank() }?.truncate(240),
                                )
                            }
                        }
                    }
                }
            }

            // The students of the selected class, with their own loading and error states.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // With no class selected, the name part of the header is empty, and the count
                    // is students.size even while a load is still running.
                    Text(
                        "دانش‌آموزان ${controller.selectedClass?.name.orEmpty()} (${controller.students.size})",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // Uses the same order as the class branches: loading, then error, then empty,
                    // then the list.
                    when {
                        controller.studentsLoading -> LoadingBox()
                        controller.studentsError != null -> ErrorBox(controller.studentsError!!, onRetry = { controller.loadStudents() })
                        // Past this branch, each student is one line with fullName, plus a code
                        // suffix only when studentCode is non-null.
                        controller.students.isEmpty() -> EmptyBox("دانش‌آموزی در این کلاس نیست.")
                        else -> controller.students.forEach { s ->
                            Text("${s.fullName}${s.studentCode?.let { " · کد $it" }.orEmpty()}")
                        }
                    }
                }
            }

            // The note always closes the list, whether or not courses or students are present.
            item {
                Text(
                    stringResource(R.string.teacher_classes_grading_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
    }
}
