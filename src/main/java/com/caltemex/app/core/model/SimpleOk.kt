package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

/**
 * Generic simple success payload.
 */
@Serializable
data class SimpleOk(
    val ok: Boolean = false,
    val message: String? = null,
    val detail: String? = null,
)
