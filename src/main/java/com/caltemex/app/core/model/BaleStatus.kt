/*
 * Holds a status payload decoded with kotlinx.serialization, and any field missing from the input
 * falls back to false or null.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BaleStatus(
    val ok: Boolean = false,
    val enabled: Boolean = false,
    val linked: Boolean = false,
    @SerialName("bot_username") val botUsername: String? = null,
)
