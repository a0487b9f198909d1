package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

/**
 * A body without "ok" decodes as false, with an empty staff list.
 */
@Serializable
data class AdminStaffResponse(
    val ok: Boolean = false,
    val staff: List<AdminStaffRow> = emptyList(),
)
