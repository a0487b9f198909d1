/*
 * Serializable holder for grade and attendance tallies plus an optional average, read from
 * snake_case JSON keys.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the payload decode as zero or null.
 */
@Serializable
data class SummaryMetrics(
    @SerialName("grade_count") val gradeCount: Int = 0,
    val average: Double? = null,
    @SerialName("attendance_count") val attendanceCount: Int = 0,
    @SerialName("present_count") val presentCount: Int = 0,
    @SerialName("delay_count") val delayCount: Int = 0
)
