/*
 * Decodes one admin activity entry, reading the snake_case keys created_at and entity_id; every
 * field defaults to null when its key is absent.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminActivity(
    @SerialName("created_at") val createdAt: String? = null,
    val action: String? = null,
    val entity: String? = null,
    @SerialName("entity_id") val entityId: Int? = null,
)
