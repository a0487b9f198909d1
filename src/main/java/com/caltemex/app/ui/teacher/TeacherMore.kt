/*
 * Builds a teacher's "more" tab as one scrolling column of section cards, all driven by a
 * TeacherController. On first composition it asks the controller to load five lists: schedule,
 * homework, discipline, notifications and SMS outbox. Each card then renders from that list's
 * loading flag, error and items, checked in a fixed priority: loading first, then the error with a
 * retry that calls the same loader with true, then an empty message, then the rows. The password
 * form and the homework dialog keep their field values in local remembered state and hand the
 * actual request to the controller. They receive the outcome through a callback that writes back
 * into that local state. Sign-out and school change are passed up through lambdas supplied by the
 * caller.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.util.dateOnly
import com.caltemex.app.core.util.nowIsoDate
import com.caltemex.app.core.util.roleLabel
import com.caltemex.app.core.util.shortDateTime
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.ClassroomCard
import com.caltemex.app.ui.components.CopyrightFooter
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.JalaliDateField
import com.caltemex.app.ui.components.KeyValueRow
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.components.StatusChip
import com.caltemex.app.ui.theme.blue
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.teal
import com.caltemex.app.ui.theme.textMuted

// ---------- تب «بیشتر» معلم ----------

@Composable
fun TeacherMore(
    controller: TeacherController,
    onChangeSchool: () -> Unit = {},
    onSignOut: () -> Unit
) {
    // Set to true by the "new homework" action in the homework card. While it is true the dialog
    // at the end of this function is composed, and the dialog's dismiss sets it back to false.
    var showHomeworkForm by remember { mutableStateOf(false) }
    // Keyed on Unit, so the five loads run when TeacherMore enters composition and not on each
    // recomposition. Leaving the tab and coming back starts them again. These calls pass no
    // argument, while the retry buttons in the cards pass true.
    LaunchedEffect(Unit) {
        controller.loadSchedule()
        controller.loadHomework()
        controller.loadDiscipline()
        controller.loadNotifications()
        controller.loadSmsOutbox()
    }
    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled content
    // and scrolls with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        ClassroomCard(controller.app)
        Spacer(Modifier.height(12.dp))

        // برنامهٔ هفتگی شخصی معلم
        SectionCard("برنامهٔ هفتگی من", Icons.Filled.CalendarMonth) {
            // Loading is tested first, so an earlier error or list is hidden while a load runs.
            // The `!!` on the next line is reached only after the same property tested non-null.
            when {
                controller.scheduleLoading -> LoadingBox()
                controller.scheduleError != null -> ErrorBox(controller.scheduleError!!) { controller.loadSchedule(true) }
                controller.schedule.isEmpty() -> EmptyBox("برنامه‌ای ثبت نشده است.")
                else -> controller.schedule.forEach { item ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                        // The fixed 120dp width keeps the day and period labels aligned from row
                        // to row. A null day or period prints as a dash, for example "— · 3".
                        Text(
                            "${item.day ?: "—"} · ${item.period ?: "—"}",
                            modifier = Modifier.width(120.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = textMuted
                        )
                        // weight(1f) gives this column all the row width left after the 120dp
                        // label.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "${item.className ?: "—"} · ${item.courseName ?: "—"}",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // The room line appears only when room is neither null nor blank, so a
                            // row without a room takes two lines less height.
                            if (!item.room.isNullOrBlank()) {
                                Text(
                                    "اتاق ${item.room}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = textMuted
                                )
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // تکالیف ثبت‌شده توسط این معلم
        SectionCard(
            "تکالیف این درس", Icons.Filled.Assignment,
            action = {
                TextButton(onClick = { showHomeworkForm = true }) {
                    // The icon has a null content description because the "new homework" text
                    // beside it already labels the button.
                    Icon(Icons.Filled.Add, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("تکلیف جدید")
                }
            }
        ) {
            when {
                controller.homeworkLoading -> LoadingBox()
                controller.homeworkError != null -> ErrorBox(controller.homeworkError!!) { controller.loadHomework(true) }
                controller.homework.isEmpty() -> EmptyBox("تکلیفی ثبت نشده است.")
                else -> controller.homework.forEach { hw ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        // A homework with a null title still shows a row, under the generic
                        // "تکلیف" heading.
                        Text(hw.title ?: "تکلیف", style = MaterialTheme.typography.titleSmall)
                        // The due date goes through dateOnly before display. What it does with a
                        // null or malformed value is decided there.
                        Text(
                            "مهلت ${dateOnly(hw.dueDate)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = textMuted
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // گزارش‌های انضباطی کلاس‌های من
        SectionCard("گزارش‌های انضباطی کلاس", Icons.Filled.Gavel) {
            when {
                controller.disciplineLoading -> LoadingBox()
                controller.disciplineError != null -> ErrorBox(controller.disciplineError!!) { controller.loadDiscipline(true) }
                controller.discipline.isEmpty() -> EmptyBox("گزارشی ثبت نشده است.")
                else -> controller.discipline.forEach { d ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        // A null incident type falls back to the generic "گزارش" heading, and a
                        // null severity prints as a dash in the line below.
                        Text(d.incidentType ?: "گزارش", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "${dateOnly(d.eventDate)} · ${d.severity ?: "—"}",
                            style = MaterialTheme.typography.labelSmall,
                            color = textMuted
                        )
                        // The isNullOrBlank contract lets Kotlin treat description as non-null
                        // inside this block when it is a stable property, so no `!!` is needed.
                        if (!d.description.isNullOrBlank()) {
                            Text(d.description, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // اعلان‌های دریافتی + وضعیت خوانده‌شدن
        SectionCard("اعلان‌های دریافتی", Icons.Filled.Notifications) {
            when {
                controller.notificationsLoading -> LoadingBox()
                controller.notificationsError != null -> ErrorBox(controller.notificationsError!!) { controller.loadNotifications(true) }
                controller.notifications.isEmpty() -> EmptyBox("اعلانی دریافت نشده است.")
                else -> controller.notifications.forEach { n ->
                    val unread = n.readAt.isNullOrBlank()
                    // unread is true when readAt is null or blank. A click marks the notification
                    // read only in that case, so tapping an already-read item does nothing. The
                    // same flag controls the "new" chip below.
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp)
                            .clickable { if (unread) controller.markNotificationRead(n.id) }
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                n.title ?: "اعلان", style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.weight(1f)
                            )
                            // The chip disappears once the controller's list shows readAt filled
                            // in. That happens only if markNotificationRead updates the state this
                            // card reads.
                            if (unread) StatusChip("جدید", blue)
                        }
                        if (!n.body.isNullOrBlank()) {
                            Text(n.body, style = MaterialTheme.typography.bodySmall)
                        }
                        // The creation time is formatted by shortDateTime and always shown, even
                        // when title and body are missing.
                        Text(
                            shortDateTime(n.createdAt),
                            style = MaterialTheme.typography.labelSmall, color = textMuted
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // پیامک‌های دریافتی
        SectionCard("پیامک‌های دریافتی", Icons.Filled.Sms) {
            when {
                controller.smsOutboxLoading -> LoadingBox()
                // The retry lambda reloads only the SMS outbox and leaves the other four cards
                // untouched.
                controller.smsOutboxError != null -> ErrorBox(controller.smsOutboxError!!) { controller.loadSmsOutbox(true) }
                controller.smsOutbox.isEmpty() -> EmptyBox("پیامکی برای شمارهٔ شما ثبت نشده است.")
                else -> controller.smsOutbox.forEach { s ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        // A null message prints as a single dash, so the row keeps its height.
                        Text(s.message ?: "—", style = MaterialTheme.typography.bodySmall)
                        Text(
                            "${shortDateTime(s.createdAt)} · ${s.status ?: "—"}",
                            style = MaterialTheme.typography.labelSmall, color = textMuted
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // The password form has its own local state and reads only controller.passwordBusy and
        // controller.passwordMessage.
        SectionCard("تغییر رمز عبور", Icons.Filled.Lock) {
            TeacherChangePassword(controller)
        }

        Spacer(Modifier.height(12.dp))

        SectionCard("حساب کاربری", Icons.Filled.Badge) {
            // The role label is always built from the literal "teacher" and not read from the
            // controller.
            KeyValueRow("نقش", roleLabel("teacher"), true)
            KeyValueRow("مدرسه", controller.schoolName)
            // The class count is turned into text and passed through toPersianDigits before
            // display.
            KeyValueRow("کلاس‌های من", controller.classes.size.toString().toPersianDigits())
            Spacer(Modifier.height(8.dp))
            // This only calls onChangeSchool. Any navigation or state reset is up to the caller.
            OutlinedButton(
                onClick = onChangeSchool,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("انتخاب مدرسهٔ دیگر")
            }
        }

        Spacer(Modifier.height(16.dp))
        // The danger colour is applied only to this button's content, through
        // outlinedButtonColors.
        OutlinedButton(
            onClick = onSignOut,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = danger)
        ) { Text("خروج از حساب") }

        Spacer(Modifier.height(20.dp))
        CopyrightFooter()
    }

    // The dialog is composed after the Column and not inside it. AlertDialog opens in its own
    // window, so this placement does not change the scrolling layout.
    if (showHomeworkForm) {
        // onSave forwards the three fields and the completion callback unchanged to
        // controller.createHomework. Closing the dialog on success happens inside HomeworkDialog
        // through onDismiss.
        HomeworkDialog(
            onDismiss = { showHomeworkForm = false },
            onSave = { title, desc, due, done -> controller.createHomework(title, desc, due, done) }
        )
    }
}

/**
 * A password-change form whose three fields, message and error flag live in local remembered
 * state. On click the checks run in order: current password not blank, new password at least 6
 * characters, new password equal to the repeat. Only the first check that fails is reported. When
 * all pass it calls controller.changePassword, and the callback sets the message and, on success,
 * clears all three fields.
 */
@Composable
private fun TeacherChangePassword(controller: TeacherController) {
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var repeatPassword by remember { mutableStateOf("") }
    // A non-null localError takes priority over controller.passwordMessage when the message is
    // chosen below.
    var localError by remember { mutableStateOf<String?>(null) }
    // Chooses the message colour: danger when true, teal otherwise.
    var isError by remember { mutableStateOf(false) }

    OutlinedTextField(
        value = currentPassword,
        onValueChange = { currentPassword = it },
        label = { Text("رمز فعلی") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = newPassword,
        onValueChange = { newPassword = it },
        label = { Text("رمز تازه") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = repeatPassword,
        onValueChange = { repeatPassword = it },
        label = { Text("تکرار رمز تازه") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(10.dp))

    // Disabled while the controller reports passwordBusy, so no second request can start from this
    // button while one is running.
    Button(
        enabled = !controller.passwordBusy,
        onClick = {
            localError = null
            isError = false
            when {
                // The first failing check wins. With current "x", new "12345" (5 characters) and
                // repeat "12345", the length message is shown, not the match check.
                currentPassword.isBlank() -> {
                    isError = true
                    localError = "رمز فعلی را وارد کنید."
                }

                // length counts UTF-16 chars, so "123456" passes while "12345" fails.
                newPassword.length < 6 -> {
                    isError = true
                    localError = "رمز تازه باید حداقل ۶ نویسه باشد."
                }

                // Example: new "123456" with repeat "123457" passes the length check and stops
                // here.
                newPassword != repeatPassword -> {
                    isError = true
                    localError = "رمز تازه و تکرار آن یکسان نیست."
                }

                else -> {
                    // When ok is true, the success text is set and isError is false. When ok is
                    // false, the controller's message is stored, and if that message is null, the
                    // fallback below uses controller.passwordMessage.
                    controller.changePassword(currentPassword, newPassword) { ok, message ->
                        isError = !ok
                        localError = if (ok) "رمز عبور با موفقیت تغییر کرد." else message
                        if (ok) {
                            currentPassword = ""
                            newPassword = ""
                            repeatPassword = ""
                        }
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth().height(48.dp)
    ) {
        // While busy, a white 18dp spinner appears before the unchanged label, and the button
        // stays its fixed 48dp height.
        if (controller.passwordBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = Color.White
            )
            Spacer(Modifier.width(8.dp))
        }
        Text("ذخیرهٔ رمز تازه")
    }

    // A local validation or result message hides the controller's message. A null or blank result
    // shows nothing.
    val message = localError ?: controller.passwordMessage
    if (!message.isNullOrBlank()) {
        Spacer(Modifier.height(8.dp))
        Text(
            message,
            style = MaterialTheme.typography.bodySmall,
            color = if (isError) danger else teal
        )
    }
}

/**
 * A dialog for a new homework entry. The title is required, the due date starts at nowIsoDate, and
 * the description may stay empty. While a save is pending, the busy flag disables the confirm and
 * cancel buttons and blocks dismissal by tapping outside. The dialog leaves composition when the
 * parent hides it, so each opening starts with fresh fields.
 */
@Composable
private fun HomeworkDialog(
    onDismiss: () -> Unit,
    onSave: (String, String, String, (Boolean, String?) -> Unit) -> Unit
) {
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // The due date is computed once when the dialog enters composition and stays fixed until the
    // user picks another date.
    var due by remember { mutableStateOf(nowIsoDate()) }
    var busy by remember { mutableStateOf(false) }
    var dialogError by remember { mutableStateOf<String?>(null) }
    // Outside taps and back presses are ignored while busy, so the save callback never reaches a
    // dialog that has already closed itself.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("تکلیف جدید") },
        text = {
            Column {
                OutlinedTextField(
                    title, {
                    // Typing in the title clears any earlier error, including one from a failed
                    // save.
                    title = it; dialogError = null
                }, label = { Text("عنوان تکلیف") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    description, { description = it }, label = { Text("شرح") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // JalaliDateField receives the stored due string and writes the chosen value back
                // into due.
                JalaliDateField("مهلت تحویل", due, { due = it })
                // The error line is composed only when dialogError is non-null, so the spacer
                // appears only together with it.
                dialogError?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(enabled = !busy, onClick = {
                if (title.isBlank()) {
                    // return@Button leaves the click lambda before busy is set or onSave is
                    // called, so a blank title never reaches the controller.
                    dialogError = "عنوان تکلیف را وارد کنید."; return@Button
                }
                busy = true
                onSave(title, description, due) { ok, msg ->
                    busy = false
                    // On success the dialog closes through `onDismiss`. On failure it stays open
                    // with the fields kept and shows the returned message.
                    // A failure without a message falls back to a fixed text.
                    if (ok) onDismiss() else dialogError = msg ?: "ثبت ناموفق بود."
                }
            }) { if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("ثبت") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("انصراف") } }
    )
}
