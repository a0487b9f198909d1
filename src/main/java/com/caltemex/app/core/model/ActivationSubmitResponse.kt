/*
 * Decoded reply to an activation submission; missing JSON keys default to null, or to false for
 * alreadyActivated.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActivationSubmitResponse(
    @SerialName("request_code") val requestCode: String? = null,
    val status: String? = null,
    @SerialName("already_activated") val alreadyActivated: Boolean = false,
)
