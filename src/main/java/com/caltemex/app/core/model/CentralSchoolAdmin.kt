/*
 * Decodes one school admin record; every field has a default, so JSON missing any key still
 * decodes.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CentralSchoolAdmin(
    val id: Int = 0,
    val username: String = "",
    @SerialName("display_name") val displayName: String? = null,
    val active: Int = 0,
)
