/*
 * Carries the result of creating a school: success flag, new school id, and principal login
 * details.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as defaults, so an absent ok reads false.
 */
@Serializable
data class CentralSchoolCreated(
    val ok: Boolean = false,
    @SerialName("school_id") val schoolId: Int = 0,
    @SerialName("principal_username") val principalUsername: String? = null,
    @SerialName("temporary_password") val temporaryPassword: String? = null,
)
