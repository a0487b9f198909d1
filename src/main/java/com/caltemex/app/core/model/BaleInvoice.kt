/*
 * Decoded invoice reply: an ok flag, an optional message, and the amount and plan title read from
 * snake_case keys.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing any key still decodes.
 */
@Serializable
data class BaleInvoice(
    val ok: Boolean = false,
    val message: String? = null,
    @SerialName("amount_toman") val amountToman: Int = 0,
    @SerialName("plan_title") val planTitle: String? = null,
)
