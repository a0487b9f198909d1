package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A student as a parent (or the student itself) sees it. Every field has a default, so Child()
 * stands for "no student yet".
 */
@Serializable
data class Child(
    val id: Int = 0,
    @SerialName("first_name") val firstName: String = "",
    @SerialName("last_name") val lastName: String = "",
    @SerialName("full_name") val fullName: String = "",
    val grade: String? = null,
    @SerialName("class_id") val classId: Int? = null,
    @SerialName("class_name") val className: String? = null,
    @SerialName("student_code") val studentCode: String? = null,
)
