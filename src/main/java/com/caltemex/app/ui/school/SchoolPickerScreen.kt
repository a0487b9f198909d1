/*
 * Shows the account's schools as a full-screen list under a navy header and outlines and
 * check-marks the card whose schoolId equals currentSchoolId. All state comes from the caller:
 * switching adds a progress bar and disables both the cards and the header's button, and a
 * non-null error adds a message above the list. The header's button appears only for a positive
 * currentSchoolId, so with 0 or below the user can leave only by picking a card.
 */
package com.caltemex.app.ui.school

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.model.SchoolOption
import com.caltemex.app.core.util.roleLabel
import com.caltemex.app.ui.theme.blue
import com.caltemex.app.ui.theme.cardBorder
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.navy
import com.caltemex.app.ui.theme.textMuted

/**
 * The schools of the account; the current one is marked. A tap on a school asks [onSelect];
 * the header's button keeps the current school ([onDismiss]).
 */
@Composable
fun SchoolPickerScreen(
    schools: List<SchoolOption>,
    currentSchoolId: Int,
    switching: Boolean,
    error: String?,
    onSelect: (SchoolOption) -> Unit,
    onDismiss: () -> Unit,
) {
    // The outer column fills the screen with the theme background; the header column paints its
    // own navy band on top of it.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxWidth().background(navy).padding(20.dp)) {
            Text("انتخاب مدرسه", color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(
                "حساب شما به چند مدرسه دسترسی دارد. مدرسهٔ مورد نظر را انتخاب کنید.",
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
            )
            // A positive id means a school is already active and can be kept; with 0 or a negative
            // id there is nothing to return to.
            if (currentSchoolId > 0) {
                // Disabled during a switch, like the cards' clicks, so nothing else can be
                // triggered while onSelect's result is pending.
                TextButton(onClick = onDismiss, enabled = !switching) { SchoolPickerContinueLabel() }
            }
        }
        // No progress value is passed, so the bar is indeterminate and stays for as long as
        // switching is true.
        if (switching) LinearProgressIndicator(Modifier.fillMaxWidth())
        // A null error draws nothing; any non-null text takes a padded line in the danger colour.
        error?.let { Text(it, color = danger, modifier = Modifier.padding(16.dp)) }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys are schoolIds, so each card stays tied to its school when the list changes;
            // LazyColumn throws if two schools share an id.
            items(schools, key = { it.schoolId }) { school ->
                val current = school.schoolId == currentSchoolId
                // Current school gets a 2dp blue border, the others 1dp cardBorder; if no schoolId
                // equals currentSchoolId, no card is marked. The click is turned off while
                // switching.
                Card(
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    border = BorderStroke(if (current) 2.dp else 1.dp, if (current) blue else cardBorder),
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !switching) { onSelect(school) },
                ) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Decorative icon with no description, so screen readers skip it.
                        Icon(Icons.Filled.School, contentDescription = null, tint = blue)
                        // weight(1f) gives the texts the width left over, which pushes the check
                        // icon to the row's end.
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(school.name, style = MaterialTheme.typography.titleSmall)
                            Text(roleLabel(school.role), color = textMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        // The check icon carries a description, so the current school is announced
                        // and not shown only by border colour.
                        if (current) Icon(Icons.Filled.CheckCircle, contentDescription = "مدرسهٔ فعلی", tint = blue)
                    }
                }
            }
        }
    }
}
