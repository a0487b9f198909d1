/*
 * Shows gender as a two-option AdminPicker and converts between the stored label text and the
 * option ids 1 and 2 in both directions.
 */
package com.caltemex.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun CreateStudentGenderField(gender: MutableState<String>, modifier: Modifier) {
    val options = listOf(AdminPickOption(1, "پسر"), AdminPickOption(2, "دختر"))
    // Any value other than the first label, including unexpected text, shows option 2 as selected.
    val selected = if (gender.value == "پسر") 1 else 2
    AdminPicker(
        label = "جنسیت",
        options = options,
        selected = selected,
        onSelect = { gender.value = if (it == 1) "پسر" else "دختر" },
        modifier = modifier,
    )
}
