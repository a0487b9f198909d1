/*
 * Serializable record of a teacher's class, with snake_case JSON keys mapped onto camelCase
 * properties.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let a payload omit any field; only id, name and studentCount are non-null.
 */
@Serializable
data class TeacherClass(
    val id: Int = 0,
    val name: String = "",
    val grade: String? = null,
    @SerialName("class_code") val classCode: String? = null,
    val room: String? = null,
    @SerialName("student_count") val studentCount: Int = 0,
    val homeroom: String? = null,
    @SerialName("grade_level") val gradeLevel: Int? = null,
    val notes: String? = null,
)
