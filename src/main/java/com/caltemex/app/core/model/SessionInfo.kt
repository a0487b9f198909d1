package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** État de la session d'identité. */
@Serializable
data class SessionInfo(
    val authenticated: Boolean = false,
    val user: IdentityUser = IdentityUser(),
    @SerialName("csrf_token") val csrfToken: String? = null
)
