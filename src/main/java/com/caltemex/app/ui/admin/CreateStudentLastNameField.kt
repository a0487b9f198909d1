/*
 * Shows a labeled AdminField for the last name and writes each edit back into the caller's
 * MutableState, so the field redraws with the new text.
 */
package com.caltemex.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun CreateStudentLastNameField(lastName: MutableState<String>, modifier: Modifier) {
    AdminField(
        label = "نام خانوادگی",
        value = lastName.value,
        onChange = { lastName.value = it },
        modifier = modifier,
    )
}
