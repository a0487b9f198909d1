/*
 * Shows a parent's message screen: a list built from the controller's message state, a bottom bar
 * for composing or refreshing, and one dialog used both for new messages and for replies.
 * ParentMessages reads messages, messagesLoading and messagesError from the controller and calls
 * loadMessages, sendMessage and replyMessage. ComposeMessageDialog keeps its own form state and
 * hands the finished message to an onSend callback, staying busy until that callback calls done.
 * When the dialog has a controller, it loads recipients and uploads a picked file right away, so
 * the attachment id sent later already exists on the server side.
 */
package com.caltemex.app.ui.parent

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.model.MessageRecipient
import com.caltemex.app.core.model.MessageRow
import com.caltemex.app.core.util.roleLabel
import com.caltemex.app.core.util.shortDateTime
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.theme.blue
import com.caltemex.app.ui.theme.cardBorder
import com.caltemex.app.ui.theme.teal
import com.caltemex.app.ui.theme.textMuted

/**
 * Parent inbox: message list, replies to school messages, and a composer for new messages.
 */
@Composable
fun ParentMessages(controller: ParentController) {
    // Opens the new-message dialog while true; the dialog's onDismiss sets it back to false, both
    // after cancelling and after a successful send.
    var showComposer by remember { mutableStateOf(false) }
    // A non-null value opens the reply dialog for that message, and dismissing sets it back to
    // null, so only one reply dialog exists at a time.
    var selected by remember { mutableStateOf<MessageRow?>(null) } // replies to a received message

    // Keyed on Unit, so the first load runs only once per entry into the composition. Retry and
    // refresh call it again with force = true.
    LaunchedEffect(Unit) { controller.loadMessages() }

    // Only the list branch takes weight(1f), pushing the bottom bar to the bottom; the loading,
    // error and empty branches take their own height.
    Column(Modifier.fillMaxSize()) {
        // Order matters: loading is checked first so a reload hides a stale error or list, and the
        // error comes before the empty check so a failed load shows the error instead of the
        // empty-state text.
        when {
            controller.messagesLoading -> LoadingBox()
            controller.messagesError != null -> Box(Modifier.padding(16.dp)) {
                // Retry passes force = true so the load runs again even though the first load
                // already happened.
                ErrorBox(controller.messagesError!!) { controller.loadMessages(force = true) }
            }
            controller.messages.isEmpty() -> Box(Modifier.padding(16.dp)) {
                EmptyBox("پیامی رد و بدل نشده است. با دکمهٔ پایین به مدرسه پیام بدهید.")
            }
            else -> LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Ids are used as item keys, so they must be unique within the list; a stable key
                // keeps each card's identity across a refresh.
                items(controller.messages, key = { it.id }) { m ->
                    MessageCard(m) { selected = m } // reply to this message
                }
            }
        }

        Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
            ) {
                // Single compose entry point — recipient is chosen in the dialog.
                Button(onClick = { showComposer = true }, modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp)) { Text("پیام تازه به مدرسه") }
                // Refresh always forces a reload, and during it the loading branch replaces the
                // list.
                OutlinedButton(onClick = { controller.loadMessages(force = true) }) { Text("نوسازی") }
            }
        }
    }

    // The dialog's done callback is wired straight to the controller's result, so the dialog
    // clears its busy state and closes only when sendMessage reports success.
    if (showComposer) ComposeMessageDialog(
        title = "پیام تازه به مدرسه",
        controller = controller,
        onDismiss = { showComposer = false },
        onSend = { s, b, rid, aid, done ->
            controller.sendMessage(s, b, rid, aid) { ok, err -> done(ok, err) }
        },
    )

    // No controller is passed here, so the reply dialog has no recipient picker and no attachment
    // button; fixedSubject hides the subject field, and onSend drops the subject, recipient and
    // attachment, passing only the message id and the body to replyMessage.
    selected?.let { m ->
        ComposeMessageDialog(
            title = "پاسخ به پیام مدرسه",
            fixedSubject = m.subject,
            onDismiss = { selected = null },
            onSend = { _, b, _, _, done ->
                controller.replyMessage(m.id, b) { ok, err -> done(ok, err) }
            },
        )
    }
}

@Composable
private fun MessageCard(m: MessageRow, onReply: () -> Unit) {
    // fromParent drives every difference between sent and received cards: background tint, sender
    // label and color, the recipient line, and whether the reply button appears.
    val mine = m.fromParent
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (mine) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
                             else MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(1.dp, cardBorder),
    ) {
        Column(Modifier.padding(12.dp)) {
            // The weighted Spacer takes the free width, pushing the date to the far end of the row
            // from the sender label.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (mine) "شما" else "مدرسه",
                    color = if (mine) blue else teal, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.weight(1f))
                Text(shortDateTime(m.createdAt), color = textMuted, style = MaterialTheme.typography.labelSmall)
            }
            // A null, empty or whitespace-only subject shows no title line and no spacer above it.
            m.subject?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp)); Text(it, style = MaterialTheme.typography.titleSmall)
            }
            Spacer(Modifier.height(4.dp))
            // A null body renders as empty text, so the card keeps its layout.
            Text(m.body ?: "", style = MaterialTheme.typography.bodyMedium)
            if (m.attachments.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // Each attachment gets its own line; a null filename falls back to a generic
                // label.
                m.attachments.forEach { a ->
                    Text("پیوست: ${a.filename ?: "فایل"}", color = blue, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The recipient line appears only on the parent's own messages, and only when the name
            // is non-blank.
            if (mine && !m.recipientName.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text("گیرنده: ${m.recipientName}", color = textMuted, style = MaterialTheme.typography.labelSmall)
            }
            // Only received messages can be replied to, so cards sent by the parent have no reply
            // button.
            if (!mine) {
                Spacer(Modifier.height(6.dp))
                TextButton(onClick = onReply, contentPadding = PaddingValues(0.dp)) { Text("پاسخ") }
            }
        }
    }
}

/** Subject (hidden for replies) + body + optional recipient picker + optional attachment. */
@Composable
fun ComposeMessageDialog(
    title: String,
    fixedSubject: String? = null,
    controller: ParentController? = null,
    onDismiss: () -> Unit,
    onSend: (subject: String, body: String, recipientId: Int?, attachmentId: Int?, done: (Boolean, String?) -> Unit) -> Unit,
) {
    // Seeded once from fixedSubject; since remember has no key, a later change to fixedSubject
    // while the dialog stays open is not picked up.
    var subject by remember { mutableStateOf(fixedSubject ?: "") }
    var body by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Set when sending starts and cleared in the done callback; while true it blocks dismissal,
    // file picking and both dialog buttons.
    var busy by remember { mutableStateOf(false) }
    // Recipient picker (only when a controller is available, i.e. not the reply prefill).
    var recipient by remember { mutableStateOf<MessageRecipient?>(null) }
    var recipientMenu by remember { mutableStateOf(false) }
    // Attachment: uploaded on pick; its id is attached on send.
    var attachmentId by remember { mutableStateOf<Int?>(null) }
    var attachmentName by remember { mutableStateOf<String?>(null) }
    // True from the start of reading a picked file until the upload callback returns or a local
    // check rejects the file; it disables picking again and sending.
    var uploading by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null || controller == null) return@rememberLauncherForActivityResult
        uploading = true; error = null
        val cr = ctx.contentResolver
        var displayName = "attachment"
        var size = 0L
        // If the name query fails or returns no row, the name stays "attachment" and the size 0
        // (unknown).
        runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) { displayName = c.getString(0) ?: displayName; size = c.getLong(1) }
            }
        }
        // An unknown content type is sent as the generic binary type.
        val mime = cr.getType(uri) ?: "application/octet-stream"
        // 10 × 1024 × 1024 = 10,485,760 bytes.
        val limit = 10 * 1024 * 1024
        // A file whose reported size is over the limit is not read at all; any other is read whole
        // into memory before the size check. A stream that fails to open or to read gives null.
        val bytes = if (size > limit) null
            else runCatching { cr.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        // Example: a reported size of 12 MB is rejected without reading; a reported size of 0 with
        // an actual 11 MB file is read, then rejected by bytes.size; a file of exactly 10,485,760
        // bytes passes because both checks are strict.
        if (size > limit || bytes != null && bytes.size > limit) {
            uploading = false; error = "حجم پیوست باید کمتر از ۱۰ مگابایت باشد."
        } else if (bytes == null || bytes.isEmpty()) {
            uploading = false; error = "خواندن فایل انتخابی ممکن نشد."
        } else {
            // A previously attached file is replaced only on success; on failure the earlier
            // attachment id and name are kept and only the error is shown.
            controller.uploadAttachment(bytes, displayName, mime) { id, err ->
                uploading = false
                if (id != null) { attachmentId = id; attachmentName = displayName }
                else error = err ?: "ارسال پیوست ناموفق بود."
            }
        }
    }

    // Recipients are loaded once each time the dialog enters composition; the reply dialog has no
    // controller and skips this.
    if (controller != null) LaunchedEffect(Unit) { controller.loadRecipients() }

    // While a send is in progress, tapping outside or pressing back is ignored, so the done
    // callback never arrives after the dialog has closed.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(title) },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                if (controller != null) {
                    Box {
                        // The button shows the chosen recipient's name with their role and class
                        // or course context, or a prompt when none is chosen; an unchosen
                        // recipient is sent as a null id.
                        OutlinedButton(onClick = { recipientMenu = true },
                            modifier = Modifier.fillMaxWidth()) {
                            Text(recipient?.let { "${it.name} · ${teacherContextLabel(it)}" }
                                ?: "انتخاب گیرنده از فهرست")
                        }
                        DropdownMenu(expanded = recipientMenu, onDismissRequest = { recipientMenu = false }) {
                            // The menu shows a disabled loading row, then a disabled empty row,
                            // and otherwise one selectable row per recipient.
                            if (controller.recipientsLoading)
                                DropdownMenuItem(text = { Text("در حال بارگذاری…") }, onClick = {}, enabled = false)
                            else if (controller.recipients.isEmpty())
                                DropdownMenuItem(text = { Text("گیرنده‌ای یافت نشد.") }, onClick = {}, enabled = false)
                            else controller.recipients.forEach { r ->
                                DropdownMenuItem(
                                    text = {
                                        Column {
                                            Text(r.name)
                                            Text(teacherContextLabel(r),
                                                color = textMuted, style = MaterialTheme.typography.labelSmall)
                                        }
                                    },
                                    onClick = { recipient = r; recipientMenu = false },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }
                // The subject field is shown only for new messages; replies keep the fixed subject
                // out of view.
                if (fixedSubject == null) {
                    OutlinedTextField(subject, { subject = it }, label = { Text("موضوع") }, modifier = Modifier.fillMaxWidth(),
                        singleLine = true)
                    Spacer(Modifier.height(10.dp))
                }
                // Editing the body clears any earlier error, so a failed send's message does not
                // linger while the text is corrected.
                OutlinedTextField(body, { body = it; error = null }, label = { Text("متن پیام") }, modifier = Modifier.fillMaxWidth(),
                    minLines = 4)
                if (controller != null) {
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(
                            onClick = { pickFile.launch("*/*") },
                            enabled = !uploading && !busy,
                        ) { Text(if (uploading) "در حال ارسال پیوست…" else "📎 افزودن پیوست") }
                        attachmentName?.let {
                            Spacer(Modifier.width(8.dp))
                            Text(it, color = blue, style = MaterialTheme.typography.labelSmall,
                                maxLines = 1, modifier = Modifier.weight(1f))
                            // Clearing both fields removes the file from this message, and the
                            // send then passes a null attachment id.
                            IconButton(onClick = { attachmentId = null; attachmentName = null }) {
                                Icon(Icons.Filled.Close, contentDescription = "حذف پیوست")
                            }
                        }
                    }
                }
                // One error line serves upload, read, size and send failures; the latest one
                // overwrites the rest.
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(
                enabled = !busy && !uploading && body.isNotBlank(),
                onClick = {
                    busy = true
                    onSend(subject.ifBlank { "پیام ولی" }, body, recipient?.userId, attachmentId) { ok, err ->
                        busy = false
                        // A blank subject was already replaced by a default before onSend; on
                        // failure the dialog stays open with its text and attachment kept, so the
                        // user can try again.
                        if (ok) onDismiss() else error = err ?: "ارسال ناموفق بود."
                    }
                },
            ) { if (busy) Text("در حال ارسال…") else Text("ارسال") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("انصراف") } },
    )
}

/** A recipient's role, then what ties them to the child (class or course) when the server names it. */
internal fun teacherContextLabel(r: MessageRecipient): String =
    listOf(roleLabel(r.role), r.detail).filter { it.isNotBlank() }.joinToString(" · ")
