/*
 * Shows the signed-in student's area: a bottom bar switches among overview, grades, weekly
 * schedule and a "more" page, all drawn from one self-view response. StudentShell keeps five state
 * holders and hands them to loadStudentShell, which fills them from the overview, subscription and
 * profile requests. The same loader runs at first composition and from every retry, refresh or
 * profile-completed callback. Once loading ends, the shell picks one screen in a fixed order:
 * profile gate, error box, activation gate, then the selected tab's content.
 */
package com.caltemex.app.ui.student

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.LockClock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caltemex.app.SchoolApp
import com.caltemex.app.core.model.StudentProfile
import com.caltemex.app.core.model.StudentSubscriptionInfo
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.StudentSelfView
import com.caltemex.app.core.net.studentOverview
import com.caltemex.app.core.net.studentProfile
import com.caltemex.app.core.net.studentSubscription
import com.caltemex.app.core.util.attendanceColorKey
import com.caltemex.app.core.util.roleLabel
import com.caltemex.app.core.util.scoreText
import com.caltemex.app.core.util.shortDateTime
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.ClassroomCard
import com.caltemex.app.ui.components.CopyrightFooter
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.KeyValueRow
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.ScreenScaffold
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.components.StatTile
import com.caltemex.app.ui.theme.amber
import com.caltemex.app.ui.theme.blue
import com.caltemex.app.ui.theme.blueSoft
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.navy
import com.caltemex.app.ui.theme.teal
import com.caltemex.app.ui.theme.textMain
import com.caltemex.app.ui.theme.textMuted
import kotlinx.coroutines.launch

// ─── Student shell ─────────────────────────────────────────────────────────

@Composable
fun StudentShell(app: SchoolApp, onSignOut: () -> Unit) {
    // Scope for the button and gate callbacks, which cannot call the suspend load() directly; each
    // callback launches load() or sign-out in it.
    val scope = rememberCoroutineScope()
    // Changed only by the navigation bar, and kept across recompositions by remember; the tab is
    // independent of which gate is showing.
    var tab by remember { mutableStateOf(StudentTab.Overview) }
    // The holders go to loadStudentShell (shared with the refresh hooks); the delegates read them here.
    val dataState = remember { mutableStateOf<StudentSelfView?>(null) }
    // These delegates are read-only views; writes go through the holders passed to
    // loadStudentShell.
    val data by dataState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val subscriptionState = remember { mutableStateOf<StudentSubscriptionInfo?>(null) }
    val subscription by subscriptionState
    val profileState = remember { mutableStateOf<StudentProfile?>(null) }
    val studentProfile by profileState

    // Every caller passes the same holders, so a retry overwrites the values that the first load
    // set rather than creating new ones.
    suspend fun load() = loadStudentShell(app, loadingState, errorState, dataState, subscriptionState, profileState)

    // The Unit key runs this once, on entering composition; later loads come only from the
    // callbacks below.
    LaunchedEffect(Unit) { load() }

    // The title follows the tab even when a gate or error replaces the tab content.
    val title = when (tab) {
        StudentTab.Overview -> "داشبورد من"
        StudentTab.Grades   -> "نمرات من"
        StudentTab.Schedule -> "برنامهٔ هفتگی"
        StudentTab.More     -> "بیشتر"
    }
    // A blank full name falls through as if absent. With no self view and no session name, the
    // role label is shown instead.
    val subtitle = data?.student?.fullName?.takeIf { it.isNotBlank() }
        ?: app.session.displayName
        ?: roleLabel("student")

    ScreenScaffold(
        title = title,
        subtitle = subtitle,
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            // Weight 1 lets the content take all height left over by the navigation bar, which
            // stays visible under every gate and error.
            Box(Modifier.weight(1f)) {
                // The branch order is the precedence. A missing profile (null) skips the profile
                // gate, and an activated or missing subscription skips the activation gate. For
                // example, a 403 whose error is suppressed plus an unactivated subscription ends
                // on the activation gate.
                when {
                    loading -> LoadingBox()
                    // Only an exact 0 opens the gate. On completion it reloads everything, so the
                    // profile value and the other branches are evaluated again.
                    studentProfile?.profileCompleted == 0 -> StudentProfileGate(
                        app = app,
                        onCompleted = { scope.launch { load() } },
                        onSignOut = { scope.launch { app.auth.signOut(); onSignOut() } },
                    )
                    // error is a delegated val and cannot be smart-cast. The non-null check in
                    // this branch condition is what makes the !! hold.
                    error != null -> Box(Modifier.padding(16.dp)) { ErrorBox(error!!) { scope.launch { load() } } }
                    // Show activation gate when subscriptions API is available and not yet activated
                    subscription != null && !subscription!!.activated -> StudentActivationGate(
                        info = subscription!!,
                        fallbackName = app.session.displayName,
                        fallbackSchool = app.session.schoolName,
                        onRefresh = { scope.launch { load() } },
                        onSignOut = { scope.launch { app.auth.signOut(); onSignOut() } },
                    )
                    else -> when (tab) {
                        // Data can still be null here, for example after a suppressed 403 when the
                        // subscription is null or activated; each tab then falls back to its empty
                        // state.
                        StudentTab.Overview -> StudentOverview(data = data)
                        StudentTab.Grades   -> StudentGrades(data = data)
                        StudentTab.Schedule -> StudentSchedule(data = data)
                        // Unlike the other tabs, this page uses no self-view lists. It shows the
                        // classroom card, the subscription and account sections and sign-out.
                        StudentTab.More -> Column(
                            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                        ) {
                            ClassroomCard(app = app)
                            Spacer(Modifier.height(16.dp))
                            SectionCard("اشتراک و فعال‌سازی", Icons.Filled.CreditCard) {
                                // By this branch loading is false and error is null, because the
                                // earlier when branches catch both cases.
                                StudentSubscriptionCard(
                                    app = app, state = subscription, loading = loading,
                                    error = error, data = data, onReload = { scope.launch { load() } },
                                )
                            }
                            Spacer(Modifier.height(16.dp))
                            SectionCard("حساب کاربری", Icons.Filled.Badge) {
                                StudentAccountCard(app = app, data = data)
                            }
                            Spacer(Modifier.height(16.dp))
                            // The sign-out call is awaited before onSignOut runs, so the parent
                            // navigates only after the auth call returns.
                            OutlinedButton(
                                onClick = { scope.launch { app.auth.signOut(); onSignOut() } },
                                modifier = Modifier.fillMaxWidth().height(50.dp),
                                enabled = true,
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = danger,
                                ),
                            ) { Text("خروج از حساب") }
                            // Last item in the scroll column, so the footer appears only after the
                            // user scrolls past sign-out.
                            CopyrightFooter()
                        }
                    }
                }
            }
            // One item per StudentTab in declaration order. The selected item is the one equal to
            // the current tab.
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                StudentTab.values().forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(t.icon, contentDescription = t.label) },
                        label = { Text(t.label) },
                    )
                }
            }
        }
    }
}

/**
 * The shell loader: the self view, then the subscription and the profile. The shell's load() and
 * the refresh hooks all run it on the states the shell reads.
 */
internal suspend fun loadStudentShell(
    app: SchoolApp,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<StudentSelfView?>,
    subscription: MutableState<StudentSubscriptionInfo?>,
    profile: MutableState<StudentProfile?>,
) {
    // Loading is set and any old error is cleared before the request, so the shell shows the
    // spinner and not a stale error while reloading.
    loading.value = true
    error.value = null
    // Retried only when the first call was Unauthorized and a session check then returns Ok. Any
    // other session outcome keeps the Unauthorized result.
    var r = app.api.studentOverview()
    if (r is ApiResult.Unauthorized) {
        // Session might still be valid server-side — retry once
        if (app.api.session() is ApiResult.Ok) r = app.api.studentOverview()
    }
    // Data is written only on Ok. On any failure it keeps its previous value, so a failed reload
    // leaves the last loaded self view in place behind the error.
    when (r) {
        is ApiResult.Ok -> data.value = r.value
        is ApiResult.Http -> {
            // 404 = endpoint not on this backend version
            // 403 = pending activation — suppress error; gate card takes over
            error.value = when {
                // A 404 gets a fixed message in place of the server's text.
                r.status == 404 -> "این بخش هنوز روی سرور فعال نشده است. مدیر سامانه باید نسخهٔ سرور را به‌روزرسانی کند."
                // A 403 whose message contains this phrase leaves the error null, so the shell can
                // fall through to the activation gate. Any other 403 shows its message.
                r.status == 403 && r.message.contains("فعال نشده") -> null
                else            -> r.message
            }
        }
        is ApiResult.Network -> error.value = r.message
        is ApiResult.Unauthorized -> error.value = "نشست منقضی شده است. دوباره وارد شوید."
    }
    // Subscription failure doesn't block the overview
    subscription.value = (app.api.studentSubscription() as? ApiResult.Ok)?.value
    // Fetch student profile for mandatory completion check
    profile.value = (app.api.studentProfile() as? ApiResult.Ok)?.value?.profile
    // Loading is cleared only after the subscription and profile requests also finish, one after
    // another. Failures of those two just leave their values null.
    loading.value = false
}

/**
 * Computes all summary numbers from the self view. A null view gives empty lists and zero counts,
 * not an error.
 */
@Composable
private fun StudentOverview(data: StudentSelfView?) {
    val grades = data?.grades ?: emptyList()
    val attendance = data?.attendance ?: emptyList()
    // Ungraded entries are dropped before averaging: scores 18, 16 and null give 17.0. No scores
    // gives null, and scoreText formats that case.
    val scores = grades.mapNotNull { it.score }
    val avg = if (scores.isEmpty()) null else scores.average()
    // Attendance counts as present only when attendanceColorKey maps its status to the key
    // "present".
    val present = attendance.count { attendanceColorKey(it.status) == "present" }
    val hwCount = data?.homework?.size ?: 0

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        // Greeting card
        data?.student?.let { s ->
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            ) {
                Column(Modifier.padding(18.dp)) {
                    Text(s.fullName, style = MaterialTheme.typography.headlineSmall, color = Color.White)
                    // Missing parts are skipped: a grade with no class name gives just the grade
                    // label, and neither gives an empty line.
                    val sub = listOfNotNull(
                        s.grade?.let { "پایهٔ $it" },
                        s.className?.let { "کلاس $it" },
                    ).joinToString(" · ")
                    // Digits in the grade and class values are converted to Persian digits for
                    // display.
                    Text(sub.toPersianDigits(), style = MaterialTheme.typography.bodySmall,
                        color = Color.White.copy(alpha = 0.85f))
                }
            }
            Spacer(Modifier.height(14.dp))
        }
        // Two rows of equal-width tiles: average and grade count, then present count and homework
        // count.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            StatTile("معدل", scoreText(avg), blue, Modifier.weight(1f))
            StatTile("نمره‌ها", grades.size.toString().toPersianDigits(), teal, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            StatTile("حاضر", present.toString().toPersianDigits(), teal, Modifier.weight(1f))
            StatTile("تکالیف", hwCount.toString().toPersianDigits(), amber, Modifier.weight(1f))
        }
        Spacer(Modifier.height(14.dp))

        SectionCard("اعلان‌ها", Icons.Filled.Notifications) {
            val notes = data?.notifications
            // Only the first five notifications in list order are shown; a null or empty list
            // shows the empty box.
            if (!notes.isNullOrEmpty()) notes.take(5).forEach {
                Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                    // An entry with no title gets a generic label.
                    Text(it.title ?: "اعلان", style = MaterialTheme.typography.titleSmall)
                    Text(it.createdAt.shortDateTime(), style = MaterialTheme.typography.labelSmall, color = textMuted)
                }
            } else EmptyBox("اعلانی ندارید.")
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Shows an empty box and returns early when there are no grades. Otherwise it lists grades under a
 * header for each period.
 */
@Composable
private fun StudentGrades(data: StudentSelfView?) {
    val grades = data?.grades ?: emptyList()
    if (grades.isEmpty()) { Box(Modifier.padding(16.dp)) { EmptyBox("نمرهٔ منتشرشده‌ای ثبت نشده است.") }; return }
    // groupBy keeps the order in which periods first appear. Grades with no period share one
    // placeholder group.
    val byPeriod = grades.groupBy { it.period ?: "بدون دوره" }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        byPeriod.forEach { (period, list) ->
            item(key = "h-$period") {
                Text(period, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 4.dp))
            }
            // LazyColumn needs unique keys, so a period must hold at most one grade per course id
            // and course name pair.
            items(list.size, key = { "$period-${list[it].courseId}-${list[it].courseName}" }) { idx ->
                StudentGradeItem(list[idx])
            }
        }
    }
}

/**
 * Groups sessions by day in first-appearance order, one card per day. It uses a plain scrolling
 * column, not a lazy list.
 */
@Composable
private fun StudentSchedule(data: StudentSelfView?) {
    val sched = data?.schedule ?: emptyList()
    if (sched.isEmpty()) { Box(Modifier.padding(16.dp)) { EmptyBox("برنامهٔ هفتگی ثبت نشده است.") }; return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // Sessions with no day are grouped under a dash heading.
        sched.groupBy { it.day ?: "—" }.forEach { (day, rows) ->
            SectionCard(day) {
                rows.forEach { s ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                        // A tinted chip holding the session's period, or a dash when none is set.
                        Box(
                            Modifier
                                .background(blueSoft, RoundedCornerShape(8.dp))
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        ) { Text(s.period ?: "—", style = MaterialTheme.typography.labelMedium, color = navy) }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(s.courseName ?: "—", style = MaterialTheme.typography.titleSmall)
                            // A missing teacher gives an empty line, not a placeholder, so each
                            // row keeps the same two-line layout.
                            Text(s.teacherName ?: "", style = MaterialTheme.typography.bodySmall, color = textMuted)
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

// ─── Activation gate ─────────────────────────────────────────────────────────

@Composable
private fun StudentActivationGate(
    info: StudentSubscriptionInfo,
    fallbackName: String?,
    fallbackSchool: String?,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Replaces all tabs while the subscription is not activated. It offers only a status recheck
    // and sign-out.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Box(
            Modifier
                .size(96.dp)
                .background(amber.copy(alpha = .15f), RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.LockClock, null,
                modifier = Modifier.size(44.dp),
                tint = amber,
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "حساب شما هنوز فعال نشده است",
            style = MaterialTheme.typography.titleLarge,
            color = textMain,
        )
        Spacer(Modifier.height(8.dp))
        // A blank server message falls back to a fixed instruction text.
        Text(
            info.message.ifBlank {
                "برای فعال‌سازی، ولی دانش‌آموز باید از پنل خود درخواست فعال‌سازی اشتراک ثبت کند."
            },
            style = MaterialTheme.typography.bodyMedium,
            color = textMuted,
        )
        Spacer(Modifier.height(20.dp))
        SectionCard("مشخصات حساب", Icons.Filled.Badge) {
            // Blank name parts are dropped before joining: a first name with a blank last name
            // shows the first name alone. If both are blank, the session name is used, then a
            // dash.
            val studentName = listOf(info.student.firstName, info.student.lastName)
                .filter { it.isNotBlank() }.joinToString(" ").ifBlank { fallbackName ?: "—" }
            KeyValueRow("دانش‌آموز", studentName, bold = true)
            // The school comes from the subscription info, then the session, then a dash.
            KeyValueRow("مدرسه", info.school?.name ?: fallbackSchool ?: "—")
            if (!info.student.className.isNullOrBlank())
                KeyValueRow("کلاس", info.student.className)
            // The parent row shows only for a non-blank display name. The elvis to an empty string
            // satisfies the type, because the nullable chain is not smart-cast.
            if (!info.parent?.displayName.isNullOrBlank())
                KeyValueRow("ولی", info.parent?.displayName ?: "")
        }
        Spacer(Modifier.height(20.dp))
        // Runs the shell's full load again. The gate disappears only if the new subscription
        // result reports activated.
        Button(
            onClick = onRefresh,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
        ) { Text("بررسی مجدد وضعیت فعال‌سازی") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onSignOut,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = danger),
        ) { Text("خروج از حساب") }
    }
}
