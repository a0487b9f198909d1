/*
 * Holds activation and subscription state decoded by kotlinx.serialization, with SerialName
 * mapping snake_case JSON keys onto the Kotlin properties; it groups plan and request lists with
 * school payment status, parent payment counts and amounts.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to that value instead of failing;
 * accountActivated falls back to 1, schoolPaymentStatus to unpaid, and the boolean flags to false.
 */
@Serializable
data class ActivationOptions(
    @SerialName("central_bank_account") val centralBankAccount: String = "",
    val plans: List<ActivationPlan> = emptyList(),
    val requests: List<ActivationRequestRow> = emptyList(),
    @SerialName("subscription_active") val subscriptionActive: Boolean = false,
    @SerialName("active_until") val activeUntil: String? = null,
    @SerialName("account_activated") val accountActivated: Int = 1,
    @SerialName("pending_request") val pendingRequest: Boolean = false,
    val scenario: String = "",
    @SerialName("scenario_label") val scenarioLabel: String = "",
    @SerialName("school_active") val schoolActive: Boolean = false,
    @SerialName("school_payment_status") val schoolPaymentStatus: String = "unpaid",
    @SerialName("min_parents") val minParents: Int = 0,
    @SerialName("parent_paid_count") val parentPaidCount: Int = 0,
    @SerialName("parent_amount_toman") val parentAmountToman: Long = 0,
    @SerialName("school_amount_toman") val schoolAmountToman: Long = 0,
    @SerialName("duration_days") val durationDays: Int = 0,
    @SerialName("school_expires_at") val schoolExpiresAt: String? = null,
    @SerialName("access_granted") val accessGranted: Boolean = false,
)
