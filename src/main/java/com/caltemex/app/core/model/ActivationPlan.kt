package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A parents' subscription plan offered for activation; amounts are whole toman.
 */
@Serializable
data class ActivationPlan(
    val id: Int = 0,
    val title: String = "",
    @SerialName("amount_toman") val amountToman: Long = 0,
    @SerialName("duration_days") val durationDays: Int = 0,
    val description: String? = null,
)
