/*
 * Holds one grade entry decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * properties.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON missing any key still decodes instead of failing.
 */
@Serializable
data class GradeRow(
    @SerialName("course_id") val courseId: Int? = null,
    val period: String? = null,
    val score: Double? = null,
    val comment: String? = null,
    @SerialName("course_name") val courseName: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
