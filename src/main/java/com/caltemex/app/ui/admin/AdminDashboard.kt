/*
 * Renders the admin dashboard from state held by AdminController. On first composition it asks the
 * controller to load the dashboard, then shows a loading box, an error box or the data, depending
 * on the controller's properties. When data is present, the scope field chooses between a
 * single-school summary and a system-wide summary. Quick actions, recent activity and, for super
 * admins, a link to activation requests follow. This code only reads controller state and calls
 * loadDashboard, and it opens the classroom with the session token read at click time.
 */
package com.caltemex.app.ui.admin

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Class
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.model.AdminDashboard
import com.caltemex.app.core.util.shortDateTime
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.classroom.ClassroomActivity
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.KeyValueRow
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.components.StatTile
import com.caltemex.app.ui.theme.amber
import com.caltemex.app.ui.theme.blue
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.teal
import com.caltemex.app.ui.theme.textMuted

/** Dashboard: school overview, or system-wide overview for the central scope. */
@Composable
fun AdminDashboardScreen(
    controller: AdminController,
    onOpenActivations: () -> Unit,
) {
    val context = LocalContext.current
    // LaunchedEffect keyed on Unit runs once while this screen stays in composition, so
    // recompositions do not trigger new loads. Only the refresh and retry buttons pass force =
    // true.
    LaunchedEffect(Unit) { controller.loadDashboard() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // The order of the branches matters. The spinner and the error box appear only while no
        // dashboard exists yet, so a forced refresh keeps showing the old data instead of blanking
        // the screen. If nothing is loading, there is no error and no data, only the trailing
        // spacer renders.
        when {
            controller.dashboardLoading && controller.dashboard == null -> LoadingBox()
            controller.dashboardError != null && controller.dashboard == null ->
                ErrorBox(controller.dashboardError!!) { controller.loadDashboard(force = true) }
            controller.dashboard != null -> {
                // The dashboard is copied into a local so the rest of the branch works from one
                // snapshot instead of re-reading the controller property.
                val d = controller.dashboard!!
                // Only the exact string "central" selects the system-wide view. Any other scope
                // value, including null or different casing, falls back to the school view.
                if (d.scope == "central") CentralOverview(d) else SchoolOverview(d)

                Spacer(Modifier.height(12.dp))
                SectionCard(title = "دسترسی سریع", icon = Icons.Filled.Class) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The token is read from the session when the button is pressed, not when
                        // the screen is composed, so a token replaced in the meantime is still
                        // picked up.
                        Button(
                            onClick = {
                                ClassroomActivity.open(context, controller.app.session.token, "/classroom")
                            },
                            modifier = Modifier.weight(1f).height(46.dp),
                            shape = RoundedCornerShape(12.dp),
                        ) { Text("کلاس مجازی") }
                        // Because the loading branch requires the dashboard to be null, a forced
                        // reload here leaves the current content on screen until new data or an
                        // error replaces it.
                        OutlinedButton(
                            onClick = { controller.loadDashboard(force = true) },
                            modifier = Modifier.weight(1f).height(46.dp),
                            shape = RoundedCornerShape(12.dp),
                        ) { Text("بروزرسانی") }
                    }
                }

                if (d.recentActivity.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    SectionCard(title = "فعالیت‌های اخیر", icon = Icons.Filled.Assessment) {
                        // Every activity entry is rendered without a cap, unlike the school list
                        // in the central view, which stops at 30.
                        d.recentActivity.forEach { act ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 5.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(
                                    shortDateTime(act.createdAt),
                                    color = textMuted,
                                    style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.width(112.dp),
                                )
                                // A null action shows a dash and a null entity shows nothing. For
                                // example, action "create" with a null entity renders "create · ".
                                Text(
                                    "${act.action ?: "—"} · ${act.entity ?: ""}",
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }

                // The activation section is gated on isSuperAdmin, and navigation is delegated to
                // the onOpenActivations callback supplied by the caller.
                if (controller.isSuperAdmin) {
                    Spacer(Modifier.height(12.dp))
                    SectionCard(
                        title = "درخواست‌های فعال‌سازی اشتراک",
                        icon = Icons.Filled.Campaign,
                        action = {
                            TextButton(onClick = onOpenActivations) { Text("مشاهده و بررسی درخواست‌های فعال‌سازی") }
                        },
                    ) {
                        Text(
                            "درخواست‌های فعال‌سازی اشتراک مدارس را از این بخش بررسی کنید.",
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // This spacer sits outside the when block, so the bottom padding exists in every state,
        // including the empty one.
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Shows the school's identity, six totals in two rows of three, today's attendance and grade or
 * discipline figures. Every count is passed through toPersianDigits before display.
 */
@Composable
private fun SchoolOverview(d: AdminDashboard) {
    val t = d.totals
    SectionCard(
        title = d.school?.name?.takeIf { it.isNotBlank() } ?: "مدرسه",
        icon = Icons.Filled.School,
    ) {
        // ifBlank { null } turns a blank string into null, so the elvis operator shows a dash for
        // both null and blank values.
        KeyValueRow("سال تحصیلی", d.school?.academicYear?.ifBlank { null } ?: "—")
        KeyValueRow("کد مدرسه", d.school?.code?.ifBlank { null } ?: "—")
    }
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatTile("دانش‌آموزان", t.students.toString().toPersianDigits(), blue, Modifier.weight(1f))
        StatTile("کارکنان", t.staff.toString().toPersianDigits(), teal, Modifier.weight(1f))
        StatTile("کلاس‌ها", t.classes.toString().toPersianDigits(), amber, Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatTile("دبیران", t.teachers.toString().toPersianDigits(), blue, Modifier.weight(1f))
        StatTile("دروس", t.courses.toString().toPersianDigits(), teal, Modifier.weight(1f))
        StatTile("والدین", t.parents.toString().toPersianDigits(), amber, Modifier.weight(1f))
    }

    Spacer(Modifier.height(12.dp))
    SectionCard(title = "حضور امروز", icon = Icons.AutoMirrored.Filled.FactCheck) {
        val a = d.attendanceToday
        // A total of zero counts as "nothing recorded today" and shows the empty box. The present,
        // absent and late tiles appear only when the total is nonzero.
        if (a.total == 0) {
            EmptyBox("حضور و غیابی برای امروز ثبت نشده است.")
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatTile("حاضر", a.present.toString().toPersianDigits(), teal, Modifier.weight(1f))
                StatTile("غایب", a.absent.toString().toPersianDigits(), danger, Modifier.weight(1f))
                StatTile("تأخیر", a.late.toString().toPersianDigits(), amber, Modifier.weight(1f))
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard(title = "وضعیت نمرات", icon = Icons.Filled.People) {
        KeyValueRow("تعداد نمره ثبت‌شده", d.grades.records.toString().toPersianDigits(), bold = true)
        KeyValueRow(
            "میانگین کل",
            if (d.grades.average > 0) "%.2f".format(d.grades.average).toPersianDigits() else "—",
        )
        // These two rows read from totals rather than grades, even though they sit in the grades
        // card.
        KeyValueRow("موارد انضباطی باز", d.totals.openDiscipline.toString().toPersianDigits())
        KeyValueRow("درخواست فعال‌سازی در انتظار", d.totals.pendingActivations.toString().toPersianDigits())
    }
}

/**
 * The system-wide view shows counts of schools, users and pending activations, followed by a list
 * of registered schools with an active or inactive badge.
 */
@Composable
private fun CentralOverview(d: AdminDashboard) {
    val t = d.totals
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatTile("مدارس", t.schools.toString().toPersianDigits(), blue, Modifier.weight(1f))
        StatTile("کاربران", t.users.toString().toPersianDigits(), teal, Modifier.weight(1f))
        StatTile("در انتظار", t.pendingActivations.toString().toPersianDigits(), amber, Modifier.weight(1f))
    }
    Spacer(Modifier.height(12.dp))
    SectionCard(title = "مدارس سامانه", icon = Icons.Filled.School) {
        if (d.schools.isEmpty()) {
            EmptyBox("مدرسه‌ای ثبت نشده است.")
        } else {
            // At most the first 30 schools are rendered. With 45 schools, the last 15 are not
            // shown, and nothing on screen indicates that the list was cut.
            d.schools.take(30).forEach { s ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        Icons.Filled.Badge,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (s.active == 1) teal else danger,
                    )
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(s.name, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "${s.code ?: "—"} · ${s.academicYear ?: "—"}",
                            color = textMuted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
