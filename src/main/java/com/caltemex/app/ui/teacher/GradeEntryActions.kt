/*
 * Renders the action row under the grade list: a save button that checks the typed grades, builds
 * per-student entries and passes them to TeacherController.saveGrades, and a clear button that
 * empties the form. The form state lives in MutableState objects owned by the caller, and both
 * handlers write their results back to them. controller.saving sets whether the save button is
 * enabled and which label it shows.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caltemex.app.core.model.StudentRow
import com.caltemex.app.core.util.toEnglishDigits
import com.caltemex.app.core.util.toPersianDigits

@Composable
fun GradeEntryActions(
    controller: TeacherController,
    students: List<StudentRow>,
    period: MutableState<String>,
    values: MutableState<Map<Int, String>>,
    isError: MutableState<Boolean>,
    message: MutableState<String?>,
    comments: MutableState<Map<Int, String>>
) {
    // Saving is blocked while a request is in flight, and also when the list has no students,
    // because no entry could be built.
    val canSave = !controller.saving && students.isNotEmpty()
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = {
                // Validate every filled value against 0..20 before saving.
                val filled = values.value.filterValues { it.isNotBlank() }
                val badKeys = filled.filter { (_, v) ->
                    val d = v.toEnglishDigits().toDoubleOrNull()
                    // A value that does not parse counts as bad, the same as one outside the
                    // range. For example, "21" or "abc" is flagged, while "0" and "20" pass.
                    d == null || d < 0.0 || d > 20.0
                }.keys
                if (badKeys.isNotEmpty()) {
                    isError.value = true
                    message.value = "نمره باید عددی بین ۰ تا ۲۰ باشد."
                } else {
                    // Entries are built only for students in the list, in list order, so values
                    // stored under other ids are dropped. Blank or unparsable values return null
                    // and are skipped. For example, values {1:"15", 2:""} with comments {1:" ok "}
                    // give a single entry (1, 15.0, "ok").
                    val entries = students.mapNotNull { s ->
                        val ed = values.value[s.id]?.toEnglishDigits()?.trim().orEmpty()
                        val score = ed.toDoubleOrNull() ?: return@mapNotNull null
                        Triple(s.id, score, comments.value[s.id]?.trim().orEmpty())
                    }
                    // This branch is reached when every field is blank, because blanks pass the
                    // check but produce no entry.
                    if (entries.isEmpty()) {
                        isError.value = true
                        message.value = "حداقل یک نمره وارد کنید."
                    } else {
                        // The callback reports the outcome. On success, the message uses the entry
                        // count and period.value as read when the callback runs. On failure, it
                        // shows the controller's msg.
                        controller.saveGrades(period.value, entries) { ok, msg ->
                            isError.value = !ok
                            message.value = if (ok)
                                "نمرات ${entries.size.toString().toPersianDigits()} دانش\u200cآموز برای دوره\u0654 ${period.value} ذخیره و برای تأیید مدیر ارسال شد."
                            else msg
                        }
                    }
                }
            },
            enabled = canSave,
            modifier = Modifier
                .weight(1f)
                .height(50.dp),
            shape = RoundedCornerShape(14.dp)
        ) {
            if (controller.saving) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(18.dp),
                    color = androidx.compose.material3.LocalContentColor.current
                )
                androidx.compose.foundation.layout.Spacer(Modifier.size(8.dp))
                Text("در حال ارسال به مدیر…")
            } else {
                Text("ثبت و ارسال برای تأیید مدیر")
            }
        }
        // Clears the typed grades, the comments and the message; period and isError keep their
        // values.
        OutlinedButton(
            onClick = {
                values.value = emptyMap();
                comments.value = emptyMap();
                message.value = null
            },
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.height(50.dp)
        ) {
            Text("پاک کردن")
        }
    }
}
