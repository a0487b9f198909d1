package com.caltemex.app.ui.parent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.util.shortDateTime
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.StatusChip
import com.caltemex.app.ui.theme.blue
import com.caltemex.app.ui.theme.textMuted

/**
 * The parent's notifications. Bootstrap has loaded them already; a tap on an unread one marks it
 * read on the server, and the chip goes once the server accepts.
 */
@Composable
fun ParentNotifications(controller: ParentController) {
    when {
        controller.notificationsLoading -> LoadingBox()
        controller.notificationsError != null -> ErrorBox(controller.notificationsError!!) { controller.loadNotifications() }
        controller.notifications.isEmpty() -> EmptyBox("اعلانی دریافت نشده است.")
        else -> controller.notifications.forEach { n ->
            val unread = n.readAt.isNullOrBlank() && n.status != "read"
            Column(
                Modifier.fillMaxWidth()
                    .clickable(enabled = unread) { controller.markRead(n.id) }
                    .padding(vertical = 8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(n.title ?: "اعلان", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    if (unread) StatusChip("جدید", blue)
                }
                if (!n.body.isNullOrBlank()) Text(n.body, style = MaterialTheme.typography.bodySmall)
                Text(shortDateTime(n.createdAt), style = MaterialTheme.typography.labelSmall, color = textMuted)
            }
            HorizontalDivider()
        }
    }
}
