package com.caltemex.app.ui.admin

import androidx.compose.runtime.MutableState

/**
 * The new-student dialog's confirm: holds the form's states so the click can run later; each call
 * passes every field, in this order, to createStudentFromForm.
 */
class CreateStudentConfirm(
    val controller: AdminController,
    val firstName: MutableState<String>,
    val lastName: MutableState<String>,
    val nationalId: MutableState<String>,
    val studentCode: MutableState<String>,
    val grade: MutableState<String>,
    val classId: MutableState<Int>,
    val parentName: MutableState<String>,
    val parentPhone: MutableState<String>,
    val gender: MutableState<String>,
    val error: MutableState<String?>,
    val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        createStudentFromForm(controller, firstName, lastName, nationalId, studentCode, grade, classId, parentName, parentPhone, gender, error, onDone)
    }
}
