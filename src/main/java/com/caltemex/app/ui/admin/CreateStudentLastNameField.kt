package com.caltemex.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class CreateStudentLastNameField(private val lastName: MutableState<String>) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(m: Modifier) {
        AdminField(
            label = "نام خانوادگی",
            value = lastName.value,
            onChange = { lastName.value = it },
            modifier = m,
        )
    }
}
