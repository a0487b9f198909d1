/*
 * Aggregate counts decoded with kotlinx.serialization, each falling back to zero when its key is
 * absent.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only schoolsNeedingAdmin and activeUsers map from snake_case JSON keys through SerialName; the
 * other counts use their property names as keys.
 */
@Serializable
data class CentralTotals(
    val schools: Int = 0,
    @SerialName("schools_needing_admin") val schoolsNeedingAdmin: Int = 0,
    val students: Int = 0,
    val users: Int = 0,
    @SerialName("active_users") val activeUsers: Int = 0,
    val teachers: Int = 0,
    val parents: Int = 0,
)
