package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A homework of a class's course; every field has a default, so partial rows still decode. */
@Serializable
data class HomeworkRow(
    val id: Int = 0,
    val title: String? = null,
    val description: String? = null,
    @SerialName("course_name") val courseName: String? = null,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
