/*
 * Models one account row as a kotlinx-serializable record, mapping snake_case keys onto Kotlin
 * properties and reading the integer active flag as a Boolean.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes: absent active and
 * account_activated flags become 1, while absent link ids and optional text fields become null.
 */
@Serializable
data class AdminUserRow(
    val id: Int = 0,
    val username: String = "",
    val role: String = "",
    @SerialName("display_name") val displayName: String? = null,
    val phone: String? = null,
    @SerialName("national_id") val nationalId: String? = null,
    val active: Int = 1,
    @SerialName("account_activated") val accountActivated: Int = 1,
    @SerialName("linked_teacher_id") val linkedTeacherId: Int? = null,
    @SerialName("linked_parent_id") val linkedParentId: Int? = null,
    @SerialName("linked_student_id") val linkedStudentId: Int? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /** Any nonzero active value counts as active. */
    val isActive: Boolean get() = active != 0
}
