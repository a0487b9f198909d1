/*
 * Decoded link reply: an ok flag, a link, and optional deep_link and expires_at values kept as
 * unparsed strings.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults shown, so ok reads false when missing.
 */
@Serializable
data class BaleLink(
    val ok: Boolean = false,
    val link: String = "",
    @SerialName("deep_link") val deepLink: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
