/*
 * Serializable data row that maps the snake_case keys fee_id and payment_date onto camelCase
 * properties.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to null, or to 0 for id.
 */
@Serializable
data class PaymentRow(
    val id: Int = 0,
    @SerialName("fee_id") val feeId: Int? = null,
    val amount: Double? = null,
    @SerialName("payment_date") val paymentDate: String? = null,
    val method: String? = null,
    val reference: String? = null,
)
