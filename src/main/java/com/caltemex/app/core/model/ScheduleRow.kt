/*
 * Holds one timetable entry; every field is nullable and defaults to null, so missing JSON keys
 * still decode.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleRow(
    val day: String? = null,
    val period: String? = null,
    val room: String? = null,
    @SerialName("course_name") val courseName: String? = null,
    @SerialName("teacher_name") val teacherName: String? = null,
)
