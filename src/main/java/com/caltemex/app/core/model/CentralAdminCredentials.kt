/*
 * Decodes a credentials payload in which missing keys default to false or null, and the
 * temporary_password key fills temporaryPassword.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CentralAdminCredentials(
    val ok: Boolean = false,
    val username: String? = null,
    @SerialName("temporary_password") val temporaryPassword: String? = null,
)
