/*
 * Serializable attendance entry whose four text fields each default to null when absent.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceRow(
    val date: String? = null,
    val period: String? = null,
    val status: String? = null,
    val note: String? = null,
)
