/*
 * Holds one decoded course row; every property has a default, so JSON missing any key still
 * decodes without error.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminCourseRow(
    val id: Int = 0,
    val name: String = "",
    val grade: String? = null,
    @SerialName("course_code") val courseCode: String? = null,
)
