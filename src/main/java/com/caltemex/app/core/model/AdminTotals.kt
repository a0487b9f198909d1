package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Aggregate counts across schools; each field defaults to 0 when absent.
 */
@Serializable
data class AdminTotals(
    val schools: Int = 0,
    @SerialName("active_schools") val activeSchools: Int = 0,
    val users: Int = 0,
    val students: Int = 0,
    @SerialName("active_students") val activeStudents: Int = 0,
    val teachers: Int = 0,
    val staff: Int = 0,
    val classes: Int = 0,
    val courses: Int = 0,
    val parents: Int = 0,
    @SerialName("open_discipline") val openDiscipline: Int = 0,
    @SerialName("pending_activations") val pendingActivations: Int = 0,
)
