/*
 * Renders one student row of the grade list. It reads that student's grade and comment by id and
 * passes them to GradeRowEditor, together with remembered change and IME-next callbacks.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.caltemex.app.core.model.StudentRow

@Composable
fun LazyItemScope.StudentGradeItem(i: Int, items: List<StudentRow>, focusRequesters: List<FocusRequester>, values: MutableState<Map<Int, String>>, comments: MutableState<Map<Int, String>>, message: MutableState<String?>) {
    val s = items[i]
    val value = values.value[s.id] ?: ""
    val comment = comments.value[s.id] ?: ""
    // getOrNull yields null when there are fewer requesters than rows.
    val focusRequester = focusRequesters.getOrNull(i)
    // Keyed on the student, so the callbacks are rebuilt only when this slot shows a different
    // student.
    val onValueChange = remember(s) { GradeValueChange(s, values, message) }
    val onCommentChange = remember(s) { GradeCommentChange(s, comments) }
    val onImeNext = remember(focusRequesters, i) { FocusAction(focusRequesters, i) }
    GradeRowEditor(i, s.fullName, s.studentCode, value, comment, focusRequester, onValueChange, onCommentChange, onImeNext)
}
