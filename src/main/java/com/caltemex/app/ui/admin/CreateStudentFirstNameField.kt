package com.caltemex.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class CreateStudentFirstNameField(private val firstName: MutableState<String>) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(m: Modifier) {
        AdminField(
            label = "نام",
            value = firstName.value,
            onChange = { firstName.value = it },
            modifier = m,
        )
    }
}
