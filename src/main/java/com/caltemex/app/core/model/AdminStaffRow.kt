package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One teacher of the school with the number of class and course pairs assigned to them. Every
 * field has a default, so a missing key still decodes.
 */
@Serializable
data class AdminStaffRow(
    val id: Int = 0,
    @SerialName("full_name") val fullName: String = "",
    val subject: String? = null,
    val phone: String? = null,
    @SerialName("assignment_count") val assignmentCount: Int = 0,
)
