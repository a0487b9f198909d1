/*
 * Renders the admin user-management screen: a search field and role chips write the query and role
 * filter into the shared AdminController and reload the list. The list, total, loading and error
 * state are all read back from that controller. Each row can toggle a user's active flag or delete
 * the user, and a dialog creates new accounts. Every filter change assigns the controller property
 * first and only then calls loadUsers, so the reload sees the new value.
 */
package com.caltemex.app.ui.admin

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.model.AdminUserRow
import com.caltemex.app.core.util.roleLabel
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.theme.textMuted

/**
 * Pairs of filter value and Persian chip label. The value is assigned verbatim to
 * controller.userRoleFilter. The managers entry packs three role names into one comma-joined
 * string.
 */
private val ROLE_FILTERS = listOf(
    "" to "همه",
    "teacher" to "دبیران",
    "parent" to "والدین",
    "student" to "دانش‌آموزان",
    "manager,principal,school_admin" to "مدیران",
    "vice_principal" to "معاونان",
)

/**
 * Loads users once on entry, then reloads on every query or chip change. A full-screen placeholder
 * replaces the list only while no rows are held.
 */
@Composable
fun AdminUsersScreen(controller: AdminController) {
    // Plain remember, not rememberSaveable, so an open create dialog does not survive a
    // configuration change.
    var showCreate by remember { mutableStateOf(false) }
    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { controller.loadUsers() }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each keystroke triggers its own loadUsers call, so typing "ali" issues three loads.
            OutlinedTextField(
                value = controller.userQuery,
                onValueChange = { controller.userQuery = it; controller.loadUsers() },
                modifier = Modifier.weight(1f),
                label = { Text("جستجوی نام یا کاربری…") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true, shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = { showCreate = true }, modifier = Modifier.height(56.dp), shape = RoundedCornerShape(14.dp)) {
                Icon(Icons.Default.PersonAdd, "کاربر جدید")
            }
        }
        Spacer(Modifier.height(8.dp))
        // The chips show no selected state; tapping one only sets the filter and reloads.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ROLE_FILTERS.forEach { (value, label) ->
                AssistChip(onClick = { controller.userRoleFilter = value; controller.loadUsers() }, label = { Text(label) })
            }
        }
        Spacer(Modifier.height(6.dp))
        // The count comes from controller.usersTotal, not from users.size.
        Text("مجموع: ${controller.usersTotal.toString().toPersianDigits()}", color = textMuted, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(6.dp))

        // Branch order matters: loading and error replace the list only when it is empty. A reload
        // that is running or failing keeps the previously loaded rows on screen, and the empty
        // message appears only when neither is active.
        when {
            controller.usersLoading && controller.users.isEmpty() -> LoadingBox()
            controller.usersError != null && controller.users.isEmpty() ->
                ErrorBox(controller.usersError!!) { controller.loadUsers() }
            controller.users.isEmpty() -> EmptyBox("کاربری با این مشخصات پیدا نشد.")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // A delete reports through controller.message. A failure with no message falls back to
                // a generic error text.
                items(controller.users) { u ->
                    AdminRow(
                        icon = if (u.role == "teacher") Icons.Default.School else Icons.Default.Person,
                        title = u.displayOrUsername(),
                        subtitle = "${u.roleLabelFa()}${if (u.isActive) "" else " • غیرفعال"}",
                        trailing = {
                            TextButton(onClick = { controller.toggleUserActive(u) }) {
                                // The label reflects the row's current isActive, and the whole row
                                // object is handed to toggleUserActive.
                                Text(if (u.isActive) "غیرفعال‌سازی" else "فعال‌سازی")
                            }
                            IconButton(onClick = { controller.deleteUser(u) { ok, m -> controller.message = if (ok) "حذف شد." else (m ?: "خطا") } }) {
                                Icon(Icons.Default.Delete, "حذف", tint = MaterialTheme.colorScheme.error)
                            }
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                }
                item { Spacer(Modifier.height(80.dp)) }
            }
        }
    }

    // The dialog sits outside the Column and is composed only while showCreate is true. Dismissing
    // removes it from composition, so its remembered fields start empty on the next open.
    if (showCreate) CreateUserDialog(controller, onDismiss = { showCreate = false })
}

/**
 * Holds the form fields locally until confirm. It then sends trimmed values through
 * controller.createUser and closes only when the callback reports success.
 */
@Composable
private fun CreateUserDialog(controller: AdminController, onDismiss: () -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // If left blank, the trimmed username is sent instead, so "  " with username " ali " sends
    // "ali".
    var displayName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var nationalId by remember { mutableStateOf("") }
    // Of the chip options below, only "teacher" makes needsLink true, so it starts with the
    // linked-id field visible.
    var role by remember { mutableStateOf("teacher") }
    // Sent as toIntOrNull() ?: 0, so an empty field, or one too long for Int such as
    // "99999999999", sends 0.
    var linkedId by remember { mutableStateOf("") }
    // Set before createUser and cleared in its callback. While true it disables confirm and cancel
    // and blocks onDismissRequest.
    var busy by remember { mutableStateOf(false) }
    // Filled from the callback's message, or a generic text when that is null. Cleared by editing
    // name, username or password.
    var error by remember { mutableStateOf<String?>(null) }

    val roles = listOf(
        "teacher" to "دبیر", "vice_principal" to "معاون",
        "principal" to "مدیر مدرسه", "counselor" to "مشاور", "finance" to "امور مالی",
    )
    val needsLink = role == "teacher" || role == "parent" || role == "student"

    // Confirm stays disabled until username is non-blank and the untrimmed password has at least 6
    // characters.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("ایجاد کاربر") },
        text = {
            Column {
                // Only these first three fields clear error when edited; phone and national id
                // leave it shown.
                OutlinedTextField(displayName, { displayName = it; error = null }, label = { Text("نام نمایشی (فارسی)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(username, { username = it; error = null }, label = { Text("نام کاربری (انگلیسی)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(password, { password = it; error = null }, label = { Text("گذرواژه (حداقل ۶)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // Choosing a role also empties linkedId, so an id typed for one role is not sent
                // with another.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    roles.forEach { (value, label) ->
                        AssistChip(onClick = { role = value; linkedId = "" }, label = { Text(label) })
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(phone, { phone = it }, label = { Text("موبایل") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(nationalId, { nationalId = it }, label = { Text("کد ملی") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                if (needsLink) {
                    Spacer(Modifier.height(8.dp))
                    // Non-digits are dropped as typed, so "12a3" becomes "123".
                    OutlinedTextField(linkedId, { linkedId = it.filter { c -> c.isDigit() } }, label = { Text("شناسه مرتبط (teacher_id / student_id)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(enabled = !busy && username.isNotBlank() && password.length >= 6, onClick = {
                busy = true
                controller.createUser(
                    username = username.trim(), password = password, role = role,
                    displayName = displayName.trim().ifBlank { username.trim() },
                    phone = phone.trim(), nationalId = nationalId.trim(),
                    linkedId = linkedId.toIntOrNull() ?: 0,
                ) { ok, err -> busy = false; if (ok) onDismiss() else error = err ?: "ثبت ناموفق بود." }
            }) { Text(if (busy) "در حال ایجاد…" else "ایجاد") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("انصراف") } },
    )
}

/** The display name, or the username when the account has none. */
private fun AdminUserRow.displayOrUsername(): String = displayName?.takeIf { it.isNotBlank() } ?: username

/**
 * Delegates to roleLabel with the row's raw role string.
 */
private fun AdminUserRow.roleLabelFa(): String = roleLabel(role)
