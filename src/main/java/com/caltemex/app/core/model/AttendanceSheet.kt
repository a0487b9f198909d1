/*
 * Serializable sheet of records for one class, date and period, reading classId from the class_id
 * key.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttendanceSheet(
    @SerialName("class_id")
    val classId: Int = 0,
    val date: String = "",
    val period: String = "",
    val records: List<AttendanceRecord> = emptyList(),
)
