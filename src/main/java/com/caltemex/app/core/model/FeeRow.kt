/*
 * Holds one decoded fee record; due_date and paid_amount come from snake_case keys, and absent
 * fields default to zero or null.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeeRow(
    val id: Int = 0,
    val title: String? = null,
    val amount: Double? = null,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("paid_amount") val paidAmount: Double? = null,
    val status: String? = null,
    val category: String? = null,
)
