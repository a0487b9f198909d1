/*
 * Pairs a success flag with class rows; both default to false or empty when absent.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminClassesResponse(
    val ok: Boolean = false,
    val classes: List<AdminClassRow> = emptyList(),
)
