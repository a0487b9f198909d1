/*
 * Holds one delay record read by kotlinx.serialization.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input missing any key still decodes.
 */
@Serializable
data class DelayRow(
    @SerialName("delay_date") val delayDate: String? = null,
    @SerialName("delay_time") val delayTime: String? = null,
    val note: String? = null,
)
