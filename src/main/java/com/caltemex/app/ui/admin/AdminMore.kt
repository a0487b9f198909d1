/*
 * Builds the admin "more" tab as one scrolling Compose column: an account card, a
 * subscription-activation review list that only super admins see, a sign-out button and a footer.
 * All data comes from AdminController, which the screen reads for role, school, session and
 * activation state and calls to load and decide activations. School changes and sign-out are
 * passed up to the caller through the two lambdas instead of being handled here.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.util.roleLabel
import com.caltemex.app.core.util.shortDateTime
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.core.util.tomanText
import com.caltemex.app.ui.components.CopyrightFooter
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.KeyValueRow
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.components.StatusChip
import com.caltemex.app.ui.theme.cardBorder
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.teal
import com.caltemex.app.ui.theme.textMuted

@Composable
fun AdminMoreScreen(controller: AdminController, onChangeSchool: () -> Unit, onSignOut: () -> Unit) {
    // Keyed on Unit, so the load starts once when the screen enters composition and does not
    // repeat on recomposition; it is skipped entirely unless the user is a super admin at that
    // moment.
    LaunchedEffect(Unit) { if (controller.isSuperAdmin) controller.loadActivations() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        SectionCard("حساب کاربری", Icons.Filled.Badge) {
            KeyValueRow("نقش", roleLabel(controller.role), bold = true)
            KeyValueRow("مدرسهٔ فعال", controller.schoolName)
            // A null session username shows a dash instead of an empty value.
            KeyValueRow("نام کاربری", controller.app.session.username ?: "—")
            Spacer(Modifier.height(8.dp))
            // Only invokes the caller's callback; picking or switching the school happens outside
            // this screen.
            OutlinedButton(
                onClick = onChangeSchool,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) { Text("تغییر / انتخاب مدرسه") }
        }

        // Uses the same check as the LaunchedEffect above, so the activation section never appears
        // for a role whose list was never loaded.
        if (controller.isSuperAdmin) {
            Spacer(Modifier.height(12.dp))
            SectionCard("درخواست‌های فعال‌سازی اشتراک", Icons.Filled.Campaign) {
                when {
                    // The branch order matters: the spinner and the error box replace content only
                    // while the list is empty, so a reload or failed retry leaves already loaded
                    // requests on screen.
                    controller.activationsLoading && controller.activations.isEmpty() -> LoadingBox()
                    // Retry calls the same loader as the initial effect; the non-null assertion
                    // holds because the null check comes just before it in the same condition.
                    controller.activationsError != null && controller.activations.isEmpty() -> ErrorBox(controller.activationsError!!, onRetry = { controller.loadActivations() })
                    controller.activations.isEmpty() -> EmptyBox("درخواستی ثبت نشده است.")
                    else -> {
                        // At most the first 40 requests are drawn, in the order the controller
                        // holds them.
                        controller.activations.take(40).forEach { act ->
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                                border = BorderStroke(1.dp, cardBorder),
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        // The name falls back from a non-blank parent name to the
                                        // parent username, then to a fixed label; a blank username
                                        // is not filtered and would show as empty.
                                        Text(act.parentName?.takeIf { it.isNotBlank() } ?: act.parentUsername ?: "ولی", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                                        // Only "active" and "rejected" get their own chip; every
                                        // other status, including unknown values, is shown with
                                        // the pending chip.
                                        val (label, color) = when (act.status) {
                                            "active" -> "فعال شد" to teal
                                            "rejected" -> "رد شده" to danger
                                            else -> "در انتظار" to MaterialTheme.colorScheme.tertiary
                                        }
                                        StatusChip(label, color)
                                    }
                                    Spacer(Modifier.height(4.dp))
                                    // Missing or blank student, class and school parts are dropped
                                    // before joining with " · ", so a student "Sara" in class "7"
                                    // with no school gives the name and the prefixed class only;
                                    // with all three missing the line is empty text.
                                    Text(
                                        listOfNotNull(
                                            act.studentName?.takeIf { it.isNotBlank() },
                                            act.studentClassName?.takeIf { it.isNotBlank() }?.let { "کلاس $it" },
                                            act.schoolName?.takeIf { it.isNotBlank() },
                                        ).joinToString(" · "),
                                        color = textMuted,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    // Uses a dash for a missing plan title; the day count is
                                    // converted to Persian digits for display.
                                    KeyValueRow("دوره", "${act.planTitle ?: "—"} · ${act.durationDays.toString().toPersianDigits()} روز")
                                    KeyValueRow("مبلغ", act.amountToman.tomanText())
                                    KeyValueRow("پیگیری", act.transactionReference ?: "—")
                                    // Joins the transaction date and time; when both are null or
                                    // the result is blank, the record's creation timestamp is
                                    // shown instead.
                                    KeyValueRow("تاریخ", listOfNotNull(act.transactionDate, act.transactionTime).joinToString(" ").ifBlank { act.createdAt.shortDateTime() })
                                    // The card row is omitted for a null or blank value rather
                                    // than showing a dash.
                                    if (!act.cardLastFour.isNullOrBlank()) KeyValueRow("چهار رقم آخر کارت", act.cardLastFour.toPersianDigits())
                                    // Buttons depend on the exact "pending" status, so a request
                                    // with an unknown status shows the pending chip but offers no
                                    // actions.
                                    if (act.status == "pending") {
                                        Spacer(Modifier.height(8.dp))
                                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                            // The completion callback is ignored, so this screen
                                            // shows no result message; any change to the card has
                                            // to come through controller.activations.
                                            Button(
                                                onClick = { controller.decideActivation(act.id, "active") { _, _ -> } },
                                                modifier = Modifier.weight(1f),
                                                shape = RoundedCornerShape(10.dp),
                                            ) { Text("تأیید و فعال‌سازی", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                            Spacer(Modifier.width(8.dp))
                                            // Rejection goes through the same controller call as
                                            // approval, differing only in the status string sent.
                                            OutlinedButton(
                                                onClick = { controller.decideActivation(act.id, "rejected") { _, _ -> } },
                                                modifier = Modifier.weight(1f),
                                                shape = RoundedCornerShape(10.dp),
                                                colors = ButtonDefaults.outlinedButtonColors(contentColor = danger),
                                            ) { Text("رد درخواست", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Sign-out is delegated entirely to the caller; nothing here clears the session.
        OutlinedButton(
            onClick = onSignOut,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = danger),
        ) { Icon(Icons.AutoMirrored.Filled.Logout, null); Spacer(Modifier.width(8.dp)); Text("خروج از حساب") }
        Spacer(Modifier.height(20.dp))
        CopyrightFooter()
    }
}
