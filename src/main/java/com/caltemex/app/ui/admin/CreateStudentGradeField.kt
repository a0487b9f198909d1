package com.caltemex.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class CreateStudentGradeField(private val grade: MutableState<String>) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(m: Modifier) {
        // Arguments are positional: label, current grade text, then the callback storing edits.
        AdminField("پایه", grade.value, { grade.value = it })
    }
}
