package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The state of the identity session. */
@Serializable
data class SessionInfo(
    val authenticated: Boolean = false,
    val user: IdentityUser = IdentityUser(),
    @SerialName("csrf_token") val csrfToken: String? = null
)
