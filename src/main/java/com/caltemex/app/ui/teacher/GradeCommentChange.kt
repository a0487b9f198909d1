package com.caltemex.app.ui.teacher

import androidx.compose.runtime.MutableState
import com.caltemex.app.core.model.StudentRow

/** Comment field change of one student's grade row. */
class GradeCommentChange(
    private val student: StudentRow,
    private val comments: MutableState<Map<Int, String>>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        comments.value = comments.value + (student.id to text)
    }
}
