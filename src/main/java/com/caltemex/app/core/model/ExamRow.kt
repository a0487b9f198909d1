package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An exam planned for a class's course; every field has a default, so partial rows still decode. */
@Serializable
data class ExamRow(
    val id: Int = 0,
    val title: String? = null,
    @SerialName("course_name") val courseName: String? = null,
    @SerialName("exam_type") val examType: String? = null,
    @SerialName("exam_date") val examDate: String? = null,
    val description: String? = null,
)
