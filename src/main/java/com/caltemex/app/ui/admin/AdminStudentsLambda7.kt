package com.caltemex.app.ui.admin

import androidx.compose.runtime.MutableState
import com.caltemex.app.core.model.AdminStudentRow

class AdminStudentsLambda7(
    val controller: AdminController,
    val row: AdminStudentRow,
    val error: MutableState<*>,
    val classId: MutableState<Int>,
    val onDone: () -> Unit
) : () -> Unit {
    /**
     * The assign-to-class confirm: forwards the captured row, error state and chosen class to
     * handleAdminStudentAction7.
     */
    override fun invoke() {
        handleAdminStudentAction7(controller, row, error, classId, onDone)
    }
}
