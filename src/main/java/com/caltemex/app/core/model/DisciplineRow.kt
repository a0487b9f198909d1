/*
 * Holds one discipline incident record for kotlinx.serialization, each value a nullable string
 * that defaults to null.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three snake_case keys map through SerialName; the rest match the property names.
 */
@Serializable
data class DisciplineRow(
    @SerialName("event_date") val eventDate: String? = null,
    @SerialName("incident_type") val incidentType: String? = null,
    val severity: String? = null,
    val description: String? = null,
    val action: String? = null,
    @SerialName("follow_up") val followUp: String? = null,
    val status: String? = null,
)
