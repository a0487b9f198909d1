/*
 * Serializable schools payload whose defaults let missing keys decode to false, no rows and zeroed
 * totals.
 */
package com.caltemex.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CentralSchoolsResponse(
    val ok: Boolean = false,
    val schools: List<CentralSchoolRow> = emptyList(),
    val totals: CentralTotals = CentralTotals(),
)
