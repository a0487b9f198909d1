/*
 * Holds one message recipient as a kotlinx-serializable record, mapping userId to the user_id key.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a key is missing.
 */
@Serializable
data class MessageRecipient(
    @SerialName("user_id") val userId: Int = 0,
    val name: String = "",
    val role: String = "",
    val detail: String = "",
)
