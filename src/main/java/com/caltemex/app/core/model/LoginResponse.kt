/*
 * Carries the decoded login reply: token, identity and role, optional school and student, parent
 * or teacher links, activation state, modules and expiry.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so absent JSON keys decode without error; accountActivated is an
 * Int that defaults to 1.
 */
@Serializable
data class LoginResponse(
    val token: String = "",
    val username: String = "",
    val role: String = "",
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("school_id") val schoolId: Int? = null,
    @SerialName("linked_student_id") val linkedStudentId: Int? = null,
    @SerialName("linked_parent_id") val linkedParentId: Int? = null,
    @SerialName("linked_teacher_id") val linkedTeacherId: Int? = null,
    @SerialName("account_activated") val accountActivated: Int = 1,
    @SerialName("activation_requested_at") val activationRequestedAt: String? = null,
    @SerialName("activation_required") val activationRequired: Boolean = false,
    val modules: List<String> = emptyList(),
    @SerialName("expires_at") val expiresAt: String? = null,
)
