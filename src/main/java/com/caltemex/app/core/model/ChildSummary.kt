/*
 * Groups one child's grade, attendance and delay rows with summary metrics.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any can be omitted from serialized input.
 */
@Serializable
data class ChildSummary(
    val student: Child = Child(),
    val grades: List<GradeRow> = emptyList(),
    val attendance: List<AttendanceRow> = emptyList(),
    val delays: List<DelayRow> = emptyList(),
    val metrics: SummaryMetrics = SummaryMetrics(),
)
