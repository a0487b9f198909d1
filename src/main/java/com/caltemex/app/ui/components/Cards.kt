/*
 * Holds the app's card and label-value building blocks. SectionCard and CollapsibleCard share the
 * same surface colour and 1dp border, but use different corner radii. The row, label, tile and
 * chip composables lay out text in set muted or main colours; only the tile and chip take a tint
 * from the caller. Of all these, only CollapsibleCard keeps state: its open flag.
 */
package com.caltemex.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltemex.app.ui.theme.Dimens
import com.caltemex.app.ui.theme.blue
import com.caltemex.app.ui.theme.cardBorder
import com.caltemex.app.ui.theme.textMain
import com.caltemex.app.ui.theme.textMuted

/** A titled white card; [action] sits at the end of the title row. */
@Composable
fun SectionCard(
    title: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card always spans the full
    // width, whatever the caller passes.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, cardBorder),
    ) {
        // One padding from the theme's Dimens wraps both the title row and the content.
        Column(Modifier.padding(Dimens.cardPad)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Icon(icon, contentDescription = null, tint = blue)
                    Spacer(Modifier.width(8.dp))
                }
                // weight(1f) makes the title take all the width left over, which pushes any action
                // to the end of the row.
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // With no action, the title simply runs to the edge.
                action?.invoke()
            }
            // The 10dp gap is always drawn, even when the content emits nothing.
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}

/** A card that shows only its title until it is tapped open. */
@Composable
fun CollapsibleCard(
    emoji: String,
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // rememberSaveable keeps the open flag across configuration changes and saved-state restore.
    // Each card starts closed.
    var open by rememberSaveable { mutableStateOf(false) }
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, cardBorder),
    ) {
        // clickable comes before padding, so the whole padded header row responds to taps, not
        // just the text.
        Row(
            Modifier.fillMaxWidth().clickable { open = !open }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(emoji)
            Spacer(Modifier.width(8.dp))
            Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The chevron follows the same flag as the body: ExpandLess while open, ExpandMore
            // while closed.
            Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
        }
        // When closed, AnimatedVisibility removes the content from composition once the exit
        // animation ends, so the body's composables do not run while the card is collapsed.
        AnimatedVisibility(open) {
            // The caller's lambda becomes the Column's own content, which gives it ColumnScope.
            // There is no top padding because the header row's padding already sets the space
            // above.
            Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp), content = content)
        }
    }
}

/** A label and its value on one line. */
@Composable
fun KeyValueRow(label: String, value: String, bold: Boolean = false) {
    // SpaceBetween puts the label at the start and the value at the end. The spacer keeps at least
    // 12dp between them when both texts are long.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = textMuted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            color = textMain,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/** A label above its value; a missing value shows as a dash. */
@Composable
fun LabelValue(label: String, value: String?) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = textMuted, style = MaterialTheme.typography.labelMedium)
        // Only null becomes the dash. An empty string is drawn as empty text.
        Text(value ?: "—", color = textMain, style = MaterialTheme.typography.bodyMedium)
    }
}

/** One figure of a dashboard, tinted by [color]. */
@Composable
fun StatTile(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    // The background is the caller's colour at 10% alpha, while the value text uses the full
    // colour. One colour therefore tints the whole tile.
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = color.copy(alpha = 0.1f)) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = color, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(label, color = textMuted, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** A small coloured status label. */
@Composable
fun StatusChip(label: String, tint: Color) {
    // RoundedCornerShape(50) is a percentage, so the corners take half the height and the chip is
    // pill-shaped. The fill is the tint at 14% alpha.
    Surface(shape = RoundedCornerShape(50), color = tint.copy(alpha = 0.14f)) {
        Text(
            label,
            color = tint,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}
