package com.caltemex.app.ui.admin

import androidx.compose.runtime.MutableState
import com.caltemex.app.core.model.AdminStudentRow

class AdminStudentsLambda7(
    val controller: AdminController,
    val row: AdminStudentRow,
    val selectedTeacherId: MutableState<*>,
    val page: MutableState<Int>,
    val onAction: () -> Unit
) : () -> Unit {
    /**
     * Each call forwards the captured row, teacher selection and page to
     * handleAdminStudentAction7.
     */
    override fun invoke() {
        handleAdminStudentAction7(controller, row, selectedTeacherId, page, onAction)
    }
}
