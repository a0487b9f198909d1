/*
 * Groups one student's record with their grades, attendance, schedule, homework and notifications
 * into a single serializable value.
 */
package com.caltemex.app.core.net

import com.caltemex.app.core.model.AttendanceRow
import com.caltemex.app.core.model.Child
import com.caltemex.app.core.model.GradeRow
import com.caltemex.app.core.model.HomeworkRow
import com.caltemex.app.core.model.NotificationRow
import com.caltemex.app.core.model.ScheduleRow
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional and fills a
 * missing one with Child() or an empty list.
 */
@Serializable
data class StudentSelfView(
    val student: Child = Child(),
    val grades: List<GradeRow> = emptyList(),
    val attendance: List<AttendanceRow> = emptyList(),
    val schedule: List<ScheduleRow> = emptyList(),
    val homework: List<HomeworkRow> = emptyList(),
    val notifications: List<NotificationRow> = emptyList(),
)
