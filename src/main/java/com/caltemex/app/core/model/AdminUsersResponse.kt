/*
 * Decodes an admin user list with a total count; absent JSON keys fall back to false, empty or
 * zero.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminUsersResponse(
    val ok: Boolean = false,
    val users: List<AdminUserRow> = emptyList(),
    val total: Int = 0,
)
