package com.caltemex.app.ui.admin

import androidx.compose.runtime.MutableState
import com.caltemex.app.core.model.AdminStudentRow

class AssignClassConfirm(
    val controller: AdminController,
    val row: AdminStudentRow,
    val error: MutableState<String?>,
    val classId: MutableState<Int>,
    val onDone: () -> Unit
) : () -> Unit {
    /**
     * The assign-to-class confirm: forwards the captured row, error state and chosen class to
     * assignStudentToPickedClass.
     */
    override fun invoke() {
        assignStudentToPickedClass(controller, row, error, classId, onDone)
    }
}
