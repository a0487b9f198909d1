/*
 * Describes one message record decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto properties and deriving whether a parent sent it.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload lacking any key still decodes, with nulls and an
 * empty attachment list.
 */
@Serializable
data class MessageRow(
    val id: Int = 0,
    @SerialName("thread_id") val threadId: Int? = null,
    @SerialName("student_id") val studentId: Int? = null,
    val subject: String? = null,
    val body: String? = null,
    val direction: String? = null,
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("sender_role") val senderRole: String? = null,
    @SerialName("recipient_name") val recipientName: String? = null,
    val attachments: List<MessageAttachment> = emptyList(),
) {
    /**
     * Has no backing field, so it is not serialized; it is true if senderRole equals "parent" or
     * direction equals "outbound" (case-sensitive), and false when both are null.
     */
    val fromParent: Boolean get() = senderRole == "parent" || direction == "outbound"
}
