/*
 * Holds four attendance counts, each defaulting to zero when its serialized key is absent.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminAttendanceToday(
    val total: Int = 0,
    val present: Int = 0,
    val absent: Int = 0,
    val late: Int = 0,
)
