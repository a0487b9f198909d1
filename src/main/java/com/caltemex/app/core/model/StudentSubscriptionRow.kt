package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The parent's subscription that covers the student; dates stay raw strings. */
@Serializable
data class StudentSubscriptionRow(
    val id: Int = 0,
    @SerialName("plan_title") val planTitle: String? = null,
    val status: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("duration_days") val durationDays: Int = 0,
)
