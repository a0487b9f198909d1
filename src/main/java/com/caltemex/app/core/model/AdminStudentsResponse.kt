package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

/**
 * Response carrying a list of students for the admin view together with a total count.
 * Missing fields fall back to their defaults.
 */
@Serializable
data class AdminStudentsResponse(
    val ok: Boolean = false,
    val students: List<AdminStudentRow> = emptyList(),
    val total: Int = 0,
)
