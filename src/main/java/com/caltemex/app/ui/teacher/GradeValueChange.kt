package com.caltemex.app.ui.teacher

import androidx.compose.runtime.MutableState
import com.caltemex.app.core.model.StudentRow

/**
 * Score field change of one student's grade row: stores the typed text as is (the save checks it)
 * and clears the last save message, which no longer matches what is on screen.
 */
class GradeValueChange(
    private val student: StudentRow,
    private val values: MutableState<Map<Int, String>>,
    private val message: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        values.value = values.value + (student.id to text)
        message.value = null
    }
}
