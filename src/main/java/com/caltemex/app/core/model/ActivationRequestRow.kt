package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One of the parent's own activation requests; status is pending, approved or rejected.
 */
@Serializable
data class ActivationRequestRow(
    val id: Int = 0,
    @SerialName("request_code") val requestCode: String? = null,
    @SerialName("plan_title") val planTitle: String? = null,
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
