/*
 * Decoded admin list of activation requests; missing keys give ok false and no requests.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminActivationsResponse(
    val ok: Boolean = false,
    val requests: List<AdminActivationRow> = emptyList(),
)
