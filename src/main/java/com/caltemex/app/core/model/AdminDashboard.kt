/*
 * Holds a decoded admin dashboard payload, and every property has a default, so JSON missing any
 * key still deserializes.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminDashboard(
    val ok: Boolean = false,
    val scope: String = "",
    val role: String = "",
    val school: AdminSchoolRef? = null,
    val totals: AdminTotals = AdminTotals(),
    @SerialName("attendance_today") val attendanceToday: AdminAttendanceToday = AdminAttendanceToday(),
    val grades: AdminGrades = AdminGrades(),
    @SerialName("recent_activity") val recentActivity: List<AdminActivity> = emptyList(),
    val schools: List<AdminSchoolRef> = emptyList(),
)
