/*
 * Carries one message attachment's metadata for kotlinx.serialization.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the defaults, 0 or null, rather than failing.
 */
@Serializable
data class MessageAttachment(
    val id: Int = 0,
    @SerialName("message_id") val messageId: Int? = null,
    val filename: String? = null,
    val mime: String? = null,
    @SerialName("size_bytes") val sizeBytes: Long = 0
)
