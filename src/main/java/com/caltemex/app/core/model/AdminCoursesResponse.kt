/*
 * Pairs an ok flag with course rows; absent keys decode as false and an empty list.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminCoursesResponse(
    val ok: Boolean = false,
    val courses: List<AdminCourseRow> = emptyList(),
)
