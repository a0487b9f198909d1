/*
 * Decodes a school-list reply; missing keys take defaults, so an absent ok reads as false.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SchoolListResponse(
    val ok: Boolean = false,
    @SerialName("current_school_id") val currentSchoolId: Int = 0,
    val schools: List<SchoolOption> = emptyList(),
    @SerialName("school_id") val schoolId: Int? = null,
)
