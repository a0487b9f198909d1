package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One student in the admin list. Every field has a default, so a missing key still decodes; a
 * student with no class has a null classId.
 */
@Serializable
data class AdminStudentRow(
    val id: Int = 0,
    @SerialName("full_name") val fullName: String = "",
    @SerialName("student_code") val studentCode: String? = null,
    @SerialName("national_code") val nationalCode: String? = null,
    val grade: String? = null,
    @SerialName("class_id") val classId: Int? = null,
    @SerialName("class_name") val className: String? = null,
    val status: String? = null,
)
