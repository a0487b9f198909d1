/*
 * Builds the parent's subscription page from ParentController's activation state, which is loaded
 * with force on entry together with the Bale status. Until that state arrives, the page shows only
 * a loading or error box. After that it draws five cards, and the receipt card keeps its own form
 * state in remember. The plan picked in the plans card is used both by the receipt submission and
 * by the Bale payment button. Submitting checks the form locally, sends it through
 * submitActivation and turns the callback's ok and text into a message under the button.
 */
package com.caltemex.app.ui.parent

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.caltemex.app.core.util.dateOnly
import com.caltemex.app.core.util.toEnglishDigits
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.core.util.tomanText
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.KeyValueRow
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.components.StatusChip
import com.caltemex.app.ui.theme.amber
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.teal
import com.caltemex.app.ui.theme.textMuted

/**
 * The parents' subscription: its state, the plans and the bank account to pay into, the payment
 * receipt form, the earlier requests and the Bale bot. Only a central manager's approval of a
 * request opens the other tabs; nothing here grants access by itself.
 */
@Composable
fun ParentSubscription(controller: ParentController) {
    // Form state lives in remember, so it survives recomposition but is lost when the page leaves
    // the composition. planId stays null until a plan row is tapped, and while null it blocks both
    // submit and Bale payment.
    var planId by remember { mutableStateOf<Int?>(null) }
    var reference by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    var time by remember { mutableStateOf("") }
    var lastFour by remember { mutableStateOf("") }
    var payer by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // message holds one line for the receipt card: a file-read error, a check failure or the
    // result of the submission.
    var message by remember { mutableStateOf<String?>(null) }
    // The two button pieces read these states themselves, so they are kept as MutableState.
    val busy = remember { mutableStateOf(false) }
    // The picked receipt is held as its full bytes in memory, with its display name and MIME type
    // beside it. Null means no file has been picked yet.
    val receiptBytes = remember { mutableStateOf<ByteArray?>(null) }
    val receiptName = remember { mutableStateOf("") }
    val receiptMime = remember { mutableStateOf("image/jpeg") }
    // Each piece is built once with the state objects themselves, so it reads the current value
    // each time it is drawn, not the value at creation.
    val submitContent = remember { SubmitButtonContent(busy) }
    val receiptContent = remember { ReceiptButtonContent(receiptBytes, receiptName) }
    val ctx = LocalContext.current
    val uriHandler = LocalUriHandler.current

    // GetContent gives null when the picker is closed without a choice. The earlier receipt and
    // message then stay as they were.
    val pickReceipt = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val cr = ctx.contentResolver
        // The file name starts as the URI's last path segment, or receipt when there is none. It
        // is replaced by the provider's display name when the query returns a row, and a failing
        // query is swallowed, leaving the fallback.
        var name = uri.lastPathSegment ?: "receipt"
        runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) name = c.getString(0) ?: name
            }
        }
        // The whole stream is read at once. A thrown error, a null stream or a zero-byte file all
        // end in the read-error message and leave any earlier receipt in place.
        val bytes = runCatching { cr.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (bytes == null || bytes.isEmpty()) {
            message = "خواندن فایل رسید ممکن نشد."
        } else {
            receiptBytes.value = bytes; receiptName.value = name
            // A provider that reports no type gives application/octet-stream.
            receiptMime.value = cr.getType(uri) ?: "application/octet-stream"
            message = null
        }
    }

    // The state is fetched again on each visit, so an approval made meanwhile shows at once.
    LaunchedEffect(Unit) {
        // Only the activation load is called with force; loadBaleStatus gets no argument.
        controller.loadActivation(force = true)
        controller.loadBaleStatus()
    }

    val a = controller.activation
    // Without activation data nothing else is drawn: either an error box whose retry forces a
    // reload, or a loading box, then an early return.
    if (a == null) {
        if (controller.activationError != null) {
            ErrorBox(controller.activationError!!, { controller.loadActivation(force = true) })
        } else {
            LoadingBox("در حال دریافت وضعیت اشتراک…")
        }
        return
    }

    SectionCard("وضعیت اشتراک", Icons.Filled.Verified) {
        KeyValueRow(
            "وضعیت",
            when {
                // accessGranted is tested before pendingRequest, so an active parent with a
                // pending renewal still reads as active.
                a.accessGranted -> "فعال"
                a.pendingRequest -> "در انتظار تأیید مدیریت مرکزی"
                else -> "فعال نیست"
            },
        )
        a.activeUntil?.let { KeyValueRow("اعتبار تا", it.dateOnly()) }
        if (a.scenarioLabel.isNotBlank()) {
            Text(a.scenarioLabel, color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
    Spacer(Modifier.height(12.dp))

    SectionCard("طرح‌های اشتراک", Icons.Filled.CreditCard) {
        // With no plans, the empty box shows, the loop below draws nothing, and the bank account
        // line can still appear.
        if (a.plans.isEmpty()) EmptyBox("طرح اشتراکی تعریف نشده است.")
        // Selection is by plan id. Both the row and its radio button set it, so a tap anywhere on
        // the row picks the plan.
        a.plans.forEach { p ->
            Row(
                Modifier.fillMaxWidth().clickable { planId = p.id },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = planId == p.id, onClick = { planId = p.id })
                Column(Modifier.weight(1f)) {
                    Text(p.title, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "${p.amountToman.tomanText()} · ${p.durationDays.toString().toPersianDigits()} روز",
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        if (a.centralBankAccount.isNotBlank()) KeyValueRow("واریز به حساب", a.centralBankAccount.toPersianDigits())
    }
    Spacer(Modifier.height(12.dp))

    SectionCard("ثبت رسید پرداخت", Icons.Filled.Receipt) {
        // The fields keep raw text as typed, Persian digits included. Trimming and digit
        // conversion happen only at submit.
        OutlinedTextField(reference, { reference = it }, label = { Text("شمارهٔ پیگیری") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(date, { date = it }, label = { Text("تاریخ واریز") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(time, { time = it }, label = { Text("ساعت واریز") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(lastFour, { lastFour = it }, label = { Text("چهار رقم آخر کارت") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(payer, { payer = it }, label = { Text("نام واریزکننده") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(note, { note = it }, label = { Text("توضیح (اختیاری)") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // The picker is limited to images. The label inside comes from receiptContent, which reads
        // the receipt state.
        OutlinedButton(onClick = { pickReceipt.launch("image/*") }, modifier = Modifier.fillMaxWidth()) { receiptContent(this) }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Spacer(Modifier.height(8.dp))
        // The button is disabled while busy is true, so a second tap cannot send the same receipt
        // again before the callback runs.
        Button(
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                val bytes = receiptBytes.value
                val plan = planId
                message = when {
                    // Checks run in this order and only the first failure shows. For example, no
                    // plan plus blank fields gives just the plan message. The note is optional and
                    // is not checked.
                    plan == null -> "یک طرح اشتراک را انتخاب کنید."
                    listOf(reference, date, time, lastFour, payer).any { it.isBlank() } -> "همهٔ خانه‌های رسید را پر کنید."
                    bytes == null -> "تصویر رسید را پیوست کنید."
                    else -> null
                }
                if (plan != null && bytes != null && message == null) {
                    busy.value = true
                    // Reference, date, time and last four are trimmed and converted to English
                    // digits; payer and note are only trimmed.
                    controller.submitActivation(
                        plan, reference.trim().toEnglishDigits(), date.trim().toEnglishDigits(),
                        time.trim().toEnglishDigits(), lastFour.trim().toEnglishDigits(), payer.trim(), note.trim(),
                        bytes, receiptName.value, receiptMime.value,
                    ) { ok, text ->
                        busy.value = false
                        // On success the second value is the request code (none when already active), otherwise the error.
                        message = if (!ok) text else if (text.isNullOrBlank()) "اشتراک شما هم‌اکنون فعال است."
                        else "درخواست با کد $text ثبت شد و در انتظار تأیید است."
                        // After success, reference, card digits, note and receipt are cleared,
                        // while plan, date, time and payer stay. With the bytes gone, the next
                        // submit needs a new file.
                        if (ok) { reference = ""; lastFour = ""; note = ""; receiptBytes.value = null }
                    }
                }
            },
        ) { submitContent(this) }
    }
    Spacer(Modifier.height(12.dp))

    SectionCard("درخواست‌های پیشین", Icons.Filled.History) {
        if (a.requests.isEmpty()) EmptyBox("هنوز درخواستی ثبت نکرده‌اید.")
        a.requests.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A request without a plan title shows a generic parents' subscription label.
                    Text(r.planTitle ?: "اشتراک والدین", style = MaterialTheme.typography.titleSmall)
                    // Code and date are joined first, so the Persian-digit conversion applies to
                    // the whole line.
                    Text(
                        listOfNotNull(r.requestCode, r.createdAt.dateOnly()).joinToString(" · ").toPersianDigits(),
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // approved and active both show as approved, rejected shows as rejected, and any
                // other value, null included, shows as awaiting review.
                when (r.status) {
                    "approved", "active" -> StatusChip("تأیید شده", teal)
                    "rejected" -> StatusChip("رد شده", danger)
                    else -> StatusChip("در انتظار بررسی", amber)
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))

    SectionCard("ربات بله", Icons.AutoMirrored.Filled.Send) {
        val s = controller.baleStatus
        Text(
            when {
                // Checked in this order: no status at all, Bale disabled for the school, account
                // linked, and otherwise not linked.
                s == null -> "وضعیت ربات بله دریافت نشد."
                !s.enabled -> "ربات بله برای این مدرسه فعال نیست."
                s.linked -> "حساب شما به ربات ${s.botUsername.orEmpty()} در بله متصل است."
                else -> "حساب شما هنوز به ربات بله متصل نیست."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                enabled = !controller.baleBusy,
                onClick = {
                    // A device without Bale or a browser cannot open the link; the message stays.
                    controller.requestBaleLink { link -> runCatching { uriHandler.openUri(link) } }
                },
                modifier = Modifier.weight(1f),
            ) { Text("اتصال به بله") }
            // Paying needs a plan picked in the plans card above and no Bale call in progress.
            Button(
                enabled = !controller.baleBusy && planId != null,
                onClick = { planId?.let { controller.payWithBale(it) } },
                modifier = Modifier.weight(1f),
            ) { Text("پرداخت با بله") }
        }
        controller.baleMessage?.let { Text(it, color = textMuted, style = MaterialTheme.typography.bodySmall) }
    }
}
