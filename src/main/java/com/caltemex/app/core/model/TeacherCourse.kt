/*
 * Holds one teacher course record decoded with kotlinx.serialization, mapping snake_case keys
 * through SerialName.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys still decode; only courseCode can be null.
 */
@Serializable
data class TeacherCourse(
    val id: Int = 0,
    val name: String = "",
    @SerialName("course_code") val courseCode: String? = null,
    @SerialName("class_name") val className: String = "",
    @SerialName("grade_level") val gradeLevel: String = "",
    @SerialName("unit_count") val unitCount: Int = 0,
    val activities: String = "",
    val competencies: String = "",
)
