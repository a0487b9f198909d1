package com.caltemex.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun CreateStudentGradeField(grade: MutableState<String>, modifier: Modifier) {
    // Arguments are positional: label, current grade text, the callback storing edits, then the layout.
    AdminField("پایه", grade.value, { grade.value = it }, modifier)
}
