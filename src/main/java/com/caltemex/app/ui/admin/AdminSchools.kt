/*
 * Shows the schools loaded through AdminController as a searchable list, with dialogs to add or
 * edit a school and to show admin login text returned by the controller. AdminSchoolsScreen starts
 * the first load and filters controller.centralSchools by controller.schoolQuery on each
 * recomposition. It renders each match with SchoolCard. Card actions either set local editing
 * state, which opens SchoolEditorDialog, or call controller.resetSchoolAdmin. Both the save and
 * reset callbacks put returned credential text into a one-off AlertDialog and errors into
 * controller.message.
 */
package com.caltemex.app.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.model.CentralSchoolRow
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.KeyValueRow
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.StatusChip
import com.caltemex.app.ui.theme.amber
import com.caltemex.app.ui.theme.cardBorder
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.teal
import com.caltemex.app.ui.theme.textMuted

/**
 * Stateless card for one school that reports its two actions through callbacks and leaves all
 * state changes to the caller.
 */
@Composable
private fun SchoolCard(
    school: CentralSchoolRow,
    busy: Boolean,
    onEdit: () -> Unit,
    onResetAdmin: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, cardBorder),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.School, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(school.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                // The chip reads the activeAdmins count, while the reset button checks the admins
                // list. So a school with listed but inactive admins shows the amber chip and still
                // has reset enabled.
                StatusChip(
                    label = if (school.activeAdmins > 0) "مدیر فعال" else "بدون مدیر",
                    tint = if (school.activeAdmins > 0) teal else amber,
                )
            }
            Spacer(Modifier.height(6.dp))
            // The dash fallback replaces a null before the digit conversion, so each of these rows
            // always gets a string.
            KeyValueRow("کد مدرسه", (school.code ?: "—").toPersianDigits())
            KeyValueRow("سال تحصیلی", (school.academicYear ?: "—").toPersianDigits())
            KeyValueRow("تلفن", (school.phone ?: "—").toPersianDigits())
            // Shows at most two usernames, then the count of the rest. With five admins, the first
            // two names are joined and the suffix carries 5 - 2 = 3 in Persian digits.
            KeyValueRow("نام کاربری مدیر", if (school.admins.isEmpty()) "—" else {
                school.admins.take(2).joinToString("، ") { it.username } +
                    if (school.admins.size > 2) " و ${(school.admins.size - 2).toString().toPersianDigits()} حساب دیگر" else ""
            })
            // Each count is converted separately, so only the numbers change script and the
            // separators stay as written.
            KeyValueRow(
                "آمار",
                "دانش‌آموز ${school.students.toString().toPersianDigits()} · " +
                    "کاربر ${school.users.toString().toPersianDigits()} · " +
                    "دبیر ${school.teachers.toString().toPersianDigits()} · " +
                    "ولی ${school.parents.toString().toPersianDigits()}",
            )
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Edit only passes the request up; the caller decides whether to open the editor.
                Button(onClick = onEdit, modifier = Modifier.weight(1f), enabled = !busy,
                    shape = RoundedCornerShape(12.dp)) {
                    Icon(Icons.Filled.Edit, null); Spacer(Modifier.width(4.dp)); Text("ویرایش مدرسه")
                }
                // Reset needs at least one admin account and no running operation; otherwise it is
                // disabled.
                OutlinedButton(
                    onClick = onResetAdmin, modifier = Modifier.weight(1f),
                    enabled = !busy && school.admins.isNotEmpty(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = danger),
                ) {
                    Icon(Icons.Filled.LockReset, null); Spacer(Modifier.width(4.dp)); Text("تنظیم رمز مدیر")
                }
            }
        }
    }
}

/**
 * Screen state lives mostly in the controller. Only dialog visibility and the one-time credential
 * text are held locally, so they are lost when the screen leaves composition.
 */
@Composable
fun AdminSchoolsScreen(controller: AdminController) {
    // A non-null editing value opens the editor in edit mode for that row, showAdd opens it in
    // create mode, and a non-null credentials value shows the login dialog.
    var editing by remember { mutableStateOf<CentralSchoolRow?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    var credentials by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this runs once per entry into composition. The refresh chip and the error
    // retry call loadCentralSchools(true) instead.
    LaunchedEffect(Unit) { controller.loadCentralSchools() }

    // Recomputed on every recomposition. A blank query keeps every row. Otherwise the trimmed
    // query must occur in the name or code, ignoring case. A null code counts as empty, so such
    // rows match only by name. For example, " 12 " becomes "12" and matches code "A123".
    val filtered = run {
        val q = controller.schoolQuery.trim()
        controller.centralSchools.filter {
            q.isEmpty() || it.name.contains(q, ignoreCase = true) || (it.code ?: "").contains(q, ignoreCase = true)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Bound to controller.schoolQuery rather than local state, so the filter above and the
            // field always read the same value.
            OutlinedTextField(
                value = controller.schoolQuery, onValueChange = { controller.schoolQuery = it },
                modifier = Modifier.weight(1f),
                label = { Text("جستجو در مدارس") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true, shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = { showAdd = true }, shape = RoundedCornerShape(14.dp),
                modifier = Modifier.height(56.dp)) {
                Icon(Icons.Filled.Add, "مدرسه جدید")
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            AssistChip(
                onClick = { controller.loadCentralSchools(true) },
                label = { Text("به‌روزرسانی") },
                leadingIcon = { Icon(Icons.Filled.Refresh, null) },
            )
            // Totals come from controller.centralTotals, not from the filtered list, so typing a
            // query does not change them.
            Text(
                "مدارس: ${controller.centralTotals.schools.toString().toPersianDigits()} · " +
                    "بدون مدیر فعال: ${controller.centralTotals.schoolsNeedingAdmin.toString().toPersianDigits()}",
                color = textMuted, style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(6.dp))
        // Order matters. Loading and error boxes replace the list only while it is empty, so a
        // refresh or failed refresh over existing data keeps the old rows visible. An empty loaded
        // list with no error falls through to the not-found box.
        when {
            controller.centralLoading && controller.centralSchools.isEmpty() -> LoadingBox()
            controller.centralError != null && controller.centralSchools.isEmpty() ->
                ErrorBox(controller.centralError!!) { controller.loadCentralSchools(true) }
            filtered.isEmpty() -> EmptyBox("مدرسه‌ای با این مشخصات پیدا نشد.")
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Items are keyed by school id so each card keeps its identity as filtering adds
                // and removes rows. On reset, the dialog opens only if the call succeeded and
                // returned non-blank text. A failure's error goes to controller.message, and a
                // success with blank text shows nothing.
                items(filtered, key = { it.id }) { school ->
                    SchoolCard(
                        school = school, busy = controller.busy,
                        onEdit = { editing = school },
                        onResetAdmin = {
                            controller.resetSchoolAdmin(school.id) { ok, err, cred ->
                                if (ok && !cred.isNullOrBlank()) credentials = cred
                                else err?.let { controller.message = it }
                            }
                        },
                    )
                }
            }
        }
    }

    // editing wins when both flags are set, because its row is passed and the dialog then runs in
    // edit mode.
    if (showAdd || editing != null) {
        // Id 0 is sent when editing is null, which is the create case. On failure the editor stays
        // open, any pending credentials are cleared and the error goes to controller.message.
        SchoolEditorDialog(
            row = editing,
            busy = controller.busy,
            onDismiss = { showAdd = false; editing = null },
            onSave = { name, code, year, phone, pass ->
                controller.saveSchool(editing?.id ?: 0, name, code, year, phone, pass) { ok, err, cred ->
                    if (ok) {
                        // The dialog closes only when the save succeeded. Credentials are shown only
                        // if the callback returned non-blank text, which lets an edit close quietly.
                        showAdd = false; editing = null
                        if (!cred.isNullOrBlank()) credentials = cred
                    } else err?.let { credentials = null; controller.message = it }
                }
            },
        )
    }
    // Both the OK button and an outside dismiss set credentials to null, and that is the only way
    // this dialog closes.
    credentials?.let { text ->
        AlertDialog(
            onDismissRequest = { credentials = null },
            confirmButton = { TextButton(onClick = { credentials = null }) { Text("باشه") } },
            title = { Text("اطلاعات ورود مدیر مدرسه") },
            text = {
                Column {
                    Text(text, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "این اطلاعات فقط یک‌بار نمایش داده می‌شود؛ آن را یادداشت کنید. " +
                            "تغییر رمز در اولین ورود اجباری است.",
                        color = textMuted, style = MaterialTheme.typography.labelSmall,
                    )
                }
            },
        )
    }
}

/**
 * Works in create mode when row is null and in edit mode otherwise. Fields are remembered with
 * row?.id as key, so opening the editor for a different school reloads them from that row.
 */
@Composable
private fun SchoolEditorDialog(
    row: CentralSchoolRow?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (name: String, code: String, year: String, phone: String, adminPassword: String?) -> Unit,
) {
    val isEdit = row != null
    var name by remember(row?.id) { mutableStateOf(row?.name ?: "") }
    var code by remember(row?.id) { mutableStateOf(row?.code ?: "") }
    // The preset year string is used only when creating. Editing uses the row's year, or an empty
    // string when it is null.
    var year by remember(row?.id) { mutableStateOf(if (isEdit) row?.academicYear.orEmpty() else "1405-1406") }
    var phone by remember(row?.id) { mutableStateOf(row?.phone ?: "") }
    // This stays empty in edit mode because its field is never shown there, so every edit sends
    // null as the password.
    var adminPassword by remember(row?.id) { mutableStateOf("") }
    var error by remember(row?.id) { mutableStateOf<String?>(null) }

    // Outside taps are ignored while busy, so the dialog cannot close during a save. The cancel
    // button is disabled for the same reason.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Button(
                enabled = !busy,
                onClick = {
                    error = null
                    when {
                        // Checks run in this order and stop at the first failure. A name or code
                        // that is blank after trimming is rejected, and anything else goes on.
                        name.trim().isEmpty() -> error = "نام مدرسه را وارد کنید."
                        // The code field cannot be changed in edit mode, so this check can only
                        // fail there if the stored code was blank.
                        code.trim().isEmpty() -> error = "کد مدرسه را وارد کنید."
                        // The length rule applies only to a non-blank password in create mode. The
                        // password is not trimmed, so "abc" is rejected, a blank value sends null,
                        // and leading or trailing spaces count toward the eight characters.
                        !isEdit && adminPassword.isNotBlank() && adminPassword.length < 8 ->
                            error = "رمز دستی باید دست‌کم ۸ نویسه باشد."
                        else -> onSave(
                            name.trim(), code.trim(), year.trim(), phone.trim(),
                            if (adminPassword.isBlank()) null else adminPassword,
                        )
                    }
                },
            ) { Text(if (isEdit) "ذخیره" else "ذخیره مدرسه و ساخت مدیر") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("انصراف") } },
        title = { Text(if (isEdit) "ویرایش مدرسه" else "ایجاد مدرسه و حساب مدیر") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // All fields are single-line and write straight into the remembered state above.
                // Text is trimmed only when saving.
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("نام مدرسه") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // Disabled when editing, but the code from the row is still trimmed and sent to
                // onSave with the other fields.
                OutlinedTextField(
                    value = code, onValueChange = { code = it },
                    modifier = Modifier.fillMaxWidth(), enabled = !isEdit,
                    label = {
                        Text(if (isEdit) "کد مدرسه (ثابت)" else "کد مدرسه")
                    },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = year, onValueChange = { year = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("سال تحصیلی") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = phone, onValueChange = { phone = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("تلفن مدرسه (اختیاری)") },
                    singleLine = true,
                )
                // The admin password field exists only in create mode, which matches the
                // create-only length check.
                if (!isEdit) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = adminPassword, onValueChange = { adminPassword = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("رمز اولیه حساب مدیر (اختیاری)") },
                        supportingText = {
                            Text("خالی بگذارید تا رمزی ایمن ساخته و فقط همین‌بار نمایش داده شود.")
                        },
                        singleLine = true,
                    )
                }
                // The message from the last confirm press stays until the next press clears it and
                // validates again; editing a field does not clear it.
                error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = danger, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
    )
}
