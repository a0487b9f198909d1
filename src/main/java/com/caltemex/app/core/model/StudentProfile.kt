package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The student's registration form. profileCompleted is 0 until the required fields (parent name and
 * mobile) are saved; the shell shows the profile gate only for an explicit 0.
 */
@Serializable
data class StudentProfile(
    @SerialName("student_id") val studentId: Int = 0,
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("parent_phone") val parentPhone: String? = null,
    @SerialName("national_id") val nationalId: String? = null,
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("landline_phone") val landlinePhone: String? = null,
    val address: String? = null,
    @SerialName("emergency_phone") val emergencyPhone: String? = null,
    @SerialName("profile_completed") val profileCompleted: Int = 1,
)
