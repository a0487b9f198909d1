package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An account notification; an absent read_at means it is unread. */
@Serializable
data class NotificationRow(
    val id: Int = 0,
    val title: String? = null,
    val body: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("read_at") val readAt: String? = null,
    val status: String? = null,
)
