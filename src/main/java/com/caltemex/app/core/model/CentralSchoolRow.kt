/*
 * Models one school record for kotlinx.serialization, mapping snake_case JSON keys to properties
 * via SerialName.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent: counts become 0, name empty, optional text
 * null, and admins an empty list.
 */
@Serializable
data class CentralSchoolRow(
    val id: Int = 0,
    val name: String = "",
    val code: String? = null,
    @SerialName("academic_year") val academicYear: String? = null,
    val phone: String? = null,
    val students: Int = 0,
    val users: Int = 0,
    @SerialName("active_users") val activeUsers: Int = 0,
    val teachers: Int = 0,
    val parents: Int = 0,
    @SerialName("active_admins") val activeAdmins: Int = 0,
    val admins: List<CentralSchoolAdmin> = emptyList(),
    @SerialName("access_status") val accessStatus: String? = null,
)
