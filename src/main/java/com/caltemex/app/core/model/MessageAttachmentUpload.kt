/*
 * Pairs a success flag with attachment metadata for kotlinx.serialization.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent ok key decodes as false.
 */
@Serializable
data class MessageAttachmentUpload(
    val ok: Boolean = false,
    val id: Int = 0,
    val filename: String? = null,
    val mime: String? = null,
    @SerialName("size_bytes") val sizeBytes: Long = 0
)
