package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A student of a teacher's class; every field has a default, so partial rows still decode. */
@Serializable
data class StudentRow(
    val id: Int = 0,
    @SerialName("full_name") val fullName: String = "",
    @SerialName("student_code") val studentCode: String? = null,
)
