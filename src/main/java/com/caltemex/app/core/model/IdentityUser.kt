package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in account as the session endpoint reports it; every field has a default. */
@Serializable
data class IdentityUser(
    val id: Int = 0,
    val username: String = "",
    val role: String = "",
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("school_id") val schoolId: Int? = null,
    @SerialName("school_name") val schoolName: String? = null,
    val modules: List<String> = emptyList(),
)
