/*
 * Wraps the schedule entries, and a missing schedule key decodes as an empty list.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TeacherScheduleResponse(
    val schedule: List<TeacherScheduleItem> = emptyList(),
)
