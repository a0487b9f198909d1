/*
 * Decodes an error body whose three optional text fields stay null when absent.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val detail: String? = null,
    val error: String? = null,
    val message: String? = null,
)
