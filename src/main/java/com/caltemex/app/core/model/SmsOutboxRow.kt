package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An SMS the school sent, or queued, to the account's phone. */
@Serializable
data class SmsOutboxRow(
    val id: Int = 0,
    val phone: String? = null,
    val message: String? = null,
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
