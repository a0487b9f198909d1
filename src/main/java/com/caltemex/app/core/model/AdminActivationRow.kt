package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes, giving 0 or null
 * instead of failing. Snake_case keys map through SerialName, so renaming a property leaves the
 * wire format unchanged.
 */
@Serializable
data class AdminActivationRow(
    val id: Int = 0,
    @SerialName("request_code") val requestCode: String? = null,
    @SerialName("school_id") val schoolId: Int = 0,
    @SerialName("school_name") val schoolName: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("parent_username") val parentUsername: String? = null,
    val phone: String? = null,
    @SerialName("plan_title") val planTitle: String? = null,
    @SerialName("duration_days") val durationDays: Int = 0,
    @SerialName("amount_toman") val amountToman: Long = 0,
    @SerialName("transaction_date") val transactionDate: String? = null,
    @SerialName("transaction_time") val transactionTime: String? = null,
    @SerialName("transaction_reference") val transactionReference: String? = null,
    @SerialName("card_last_four") val cardLastFour: String? = null,
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("student_name") val studentName: String? = null,
    @SerialName("student_class_name") val studentClassName: String? = null
)
