/*
 * Lists the text messages held in ParentController's outbox state. It draws loading, error, empty
 * or the list, tested in that order. Each entry shows its text and a muted line of time, phone and
 * status.
 */
package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.util.shortDateTime
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.theme.textMuted

/** The text messages the school sent (or queued) for the parent's phone. */
@Composable
fun ParentSmsOutbox(controller: ParentController) {
    // Keyed on Unit, the load runs once each time this screen enters the composition, not on
    // recomposition. While the screen stays, only the error box's retry loads again.
    LaunchedEffect(Unit) { controller.loadSmsOutbox() }
    when {
        controller.smsOutboxLoading -> LoadingBox()
        controller.smsOutboxError != null -> ErrorBox(controller.smsOutboxError!!) { controller.loadSmsOutbox(true) }
        controller.smsOutbox.isEmpty() -> EmptyBox("پیامکی برای شمارهٔ شما ثبت نشده است.")
        else -> controller.smsOutbox.forEach { s ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(s.message ?: "—", style = MaterialTheme.typography.bodyMedium)
                // listOfNotNull drops any of the three parts that is null, along with its
                // separator, so a message with no phone reads as time · status.
                Text(
                    listOfNotNull(shortDateTime(s.createdAt), s.phone?.toPersianDigits(), s.status).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                )
            }
            HorizontalDivider()
        }
    }
}
