package com.caltemex.app.ui.admin

import androidx.compose.runtime.MutableState

/**
 * The new-student dialog's confirm: holds the form's states so the click can run later; each call
 * passes every field, in this order, to handleAdminStudentAction12.
 */
class AdminStudentsLambda12(
    val controller: AdminController,
    val firstName: MutableState<*>,
    val lastName: MutableState<*>,
    val nationalId: MutableState<*>,
    val studentCode: MutableState<*>,
    val grade: MutableState<*>,
    val classId: MutableState<*>,
    val parentName: MutableState<*>,
    val parentPhone: MutableState<*>,
    val gender: MutableState<*>,
    val error: MutableState<*>,
    val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        handleAdminStudentAction12(controller, firstName, lastName, nationalId, studentCode, grade, classId, parentName, parentPhone, gender, error, onDone)
    }
}
