/*
 * Serializable school reference whose fields take their defaults when absent, with the serial key
 * academic_year filling academicYear.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminSchoolRef(
    val id: Int = 0,
    val name: String = "",
    val code: String? = null,
    @SerialName("academic_year") val academicYear: String? = null,
    val active: Int = 1,
)
