/*
 * Holds one schedule entry decoded from JSON, and every field has a default, so an entry missing
 * any key still decodes.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties read snake_case keys through SerialName.
 */
@Serializable
data class TeacherScheduleItem(
    val id: Int = 0,
    val day: String? = null,
    val period: String? = null,
    val room: String? = null,
    @SerialName("class_id") val classId: Int? = null,
    @SerialName("class_name") val className: String? = null,
    val grade: String? = null,
    @SerialName("course_name") val courseName: String? = null,
)
