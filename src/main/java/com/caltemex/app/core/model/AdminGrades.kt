/*
 * Holds a grade record count and average, each defaulting to zero when missing from decoded input.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminGrades(
    val records: Int = 0,
    val average: Double = 0.0,
)
