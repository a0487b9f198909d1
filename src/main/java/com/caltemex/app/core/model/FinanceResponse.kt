/*
 * Groups fees, payments and balance; absent keys decode to empty lists or 0.0.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FinanceResponse(
    val fees: List<FeeRow> = emptyList(),
    val payments: List<PaymentRow> = emptyList(),
    val balance: Double = 0.0,
)
