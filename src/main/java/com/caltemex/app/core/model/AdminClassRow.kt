/*
 * Holds one class record decoded with kotlinx.serialization.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to defaults, so an id or count of 0 can mean the key was absent.
 */
@Serializable
data class AdminClassRow(
    val id: Int = 0,
    val name: String = "",
    val grade: String? = null,
    @SerialName("class_code") val classCode: String? = null,
    @SerialName("student_count") val studentCount: Int = 0,
)
