/*
 * Draws one GradeRow as an outlined card with the course name and optional comment on the start
 * side and the score, formatted by scoreText, on the end side.
 */
package com.caltemex.app.ui.student

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.model.GradeRow
import com.caltemex.app.core.util.scoreText
import com.caltemex.app.ui.theme.blue
import com.caltemex.app.ui.theme.cardBorder
import com.caltemex.app.ui.theme.textMuted

/** One published grade of a student (also the parent's grade list): course, the teacher's comment and the score. */
@Composable
fun StudentGradeItem(row: GradeRow) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, cardBorder),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Vertical centring keeps the score level with the middle of a one- or two-line text
        // column.
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) hands the text column all width the score leaves, so the score stays at
            // the end edge.
            Column(Modifier.weight(1f)) {
                // A null courseName falls back to a generic label so the card never has an empty
                // title.
                Text(row.courseName ?: "درس", style = MaterialTheme.typography.titleSmall)
                // Null or blank comments draw no second line, so the card shrinks to the title
                // alone.
                if (!row.comment.isNullOrBlank()) {
                    Text(row.comment, color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // A grade without a score (not yet entered) shows a dash.
            Text(scoreText(row.score), color = blue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
    }
}
