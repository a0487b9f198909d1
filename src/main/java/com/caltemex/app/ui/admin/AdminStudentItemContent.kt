/*
 * Draws one student row of an admin lazy list as an outlined card. The row is looked up by index,
 * and its name and a joined detail line fill a weighted column. A status chip appears only for
 * active rows, and a trailing text button passes the row and the caller's shared assign-target
 * state to setAssignTarget.
 */
package com.caltemex.app.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.model.AdminStudentRow
import com.caltemex.app.ui.components.StatusChip
import com.caltemex.app.ui.theme.cardBorder
import com.caltemex.app.ui.theme.teal
import com.caltemex.app.ui.theme.textMuted

@Composable
fun LazyItemScope.AdminStudentItemContent(
    items: List<AdminStudentRow>,
    index: Int,
    assignTarget: MutableState<AdminStudentRow?>
) {
    // Throws if index is outside items, so index must come from the same list the lazy list was
    // built on.
    val row = items[index]
    // Zero elevation plus a 1dp border gives a flat outlined card with no shadow.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, cardBorder)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column whatever width the chip and button leave.
            Column(modifier = Modifier.weight(1f)) {
                // An empty or whitespace-only name shows a fixed fallback label.
                Text(
                    text = row.fullName.ifBlank { "\u0628\u062f\u0648\u0646 \u0646\u0627\u0645" },
                    style = MaterialTheme.typography.titleSmall
                )
                // Class, grade and code, each only when present and not blank
                val details = listOfNotNull(
                    row.className?.takeUnless { it.isBlank() }?.let { "\u06a9\u0644\u0627\u0633 $it" },
                    row.grade?.takeUnless { it.isBlank() }?.let { "\u067e\u0627\u06cc\u0647 $it" },
                    row.studentCode?.takeUnless { it.isBlank() }?.let { "\u06a9\u062f $it" }
                ).joinToString(" \u00b7 ").ifBlank { "\u0628\u062f\u0648\u0646 \u06a9\u0644\u0627\u0633" }
                // Example: className "7A", grade null and studentCode "  " leave only the class
                // part; if all three are missing or blank, the joined string is empty and the
                // fallback label is shown.
                Text(
                    text = details,
                    color = textMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Exact match against either literal only; any other casing or spacing shows no chip.
            if (row.status == "active" || row.status == "\u0641\u0639\u0627\u0644") {
                StatusChip("\u0641\u0639\u0627\u0644", teal)
                Spacer(Modifier.width(4.dp))
            }
            // The click only passes this row and the shared state to setAssignTarget.
            TextButton(
                onClick = { setAssignTarget(assignTarget, row) },
                content = assignButtonLabel
            )
        }
    }
}
