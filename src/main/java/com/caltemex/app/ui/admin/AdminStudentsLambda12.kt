package com.caltemex.app.ui.admin

import androidx.compose.runtime.MutableState

/**
 * Holds the screen's states so the click can run later; each call passes every field, in this
 * order, to handleAdminStudentAction12.
 */
class AdminStudentsLambda12(
    val controller: AdminController,
    val filteredStudents: MutableState<*>,
    val page: MutableState<*>,
    val totalPages: MutableState<*>,
    val selectedTeacherId: MutableState<*>,
    val assignClass: MutableState<*>,
    val assignGrade: MutableState<*>,
    val assignSelection: MutableState<*>,
    val statusLabel: MutableState<*>,
    val importText: MutableState<*>,
    val importError: MutableState<*>,
    val onAction: () -> Unit
) : () -> Unit {
    override fun invoke() {
        handleAdminStudentAction12(controller, filteredStudents, page, totalPages, selectedTeacherId, assignClass, assignGrade, assignSelection, statusLabel, importText, importError, onAction)
    }
}
