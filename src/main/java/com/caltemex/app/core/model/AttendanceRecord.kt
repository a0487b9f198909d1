package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One student's mark in an attendance sheet: present, absent or late. */
@Serializable
data class AttendanceRecord(
    @SerialName("student_id") val studentId: Int = 0,
    val status: String = "present",
)
