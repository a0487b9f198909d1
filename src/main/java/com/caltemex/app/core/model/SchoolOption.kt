package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A school the account can open, with its role there and the teacher, parent or student ids linked to it. */
@Serializable
data class SchoolOption(
    @SerialName("school_id") val schoolId: Int = 0,
    val name: String = "",
    val role: String = "",
    @SerialName("linked_teacher_id") val linkedTeacherId: Int? = null,
    @SerialName("linked_parent_id") val linkedParentId: Int? = null,
    @SerialName("linked_student_id") val linkedStudentId: Int? = null
)
