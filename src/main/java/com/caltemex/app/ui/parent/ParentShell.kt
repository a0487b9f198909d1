/*
 * Runs the parent role's main screen: it creates one ParentController bound to this composition's
 * coroutine scope, bootstraps it once, and then shows either a bottom-tab screen or a full-screen
 * detail page. Two remembered states drive navigation. tab picks which bar screen is shown.
 * detail, when non-null, takes over the content area, hides the child selector and tab bar, and
 * enables the back arrow that clears it. Until access has been checked and granted, a locked panel
 * replaces the content, and its button opens the Subscription detail page.
 */
package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.caltemex.app.SchoolApp
import com.caltemex.app.core.util.roleLabel
import com.caltemex.app.ui.components.ScreenScaffold

import kotlinx.coroutines.launch

@Composable
fun ParentShell(
    app: SchoolApp,
    onChangeSchool: () -> Unit = {},
    onSignOut: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // remember has no keys, so the same controller lives for the whole composition even if a
    // different app is passed later.
    val controller = remember { ParentController(app, scope) }
    // Plain remember, not a saveable state, so tab falls back to Dashboard and detail to null
    // whenever this composition is recreated.
    val tab = remember { mutableStateOf(ParentTab.Dashboard) }
    val detail = remember { mutableStateOf<ParentDetail?>(null) }

    // Keyed on Unit, so bootstrap runs once when the shell enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { controller.bootstrap() }

    val child = controller.selectedChild
    // onSignOut is called only after app.auth.signOut returns inside the launched coroutine; if
    // signOut throws, the callback is skipped.
    val signOut: () -> Unit = { scope.launch { app.auth.signOut(); onSignOut() } }
    // An open detail page supplies its own title; otherwise the title is a fixed string for the
    // current tab.
    val title = detail.value?.title ?: when (tab.value) {
        ParentTab.Dashboard -> "داشبورد ولی"
        ParentTab.Grades -> "نمرات و کارنامه"
        ParentTab.Attendance -> "حضور و غیاب"
        ParentTab.Messages -> "پیام‌ها"
        ParentTab.More -> "بخش‌های بیشتر"
    }
    // Uses the selected child's name and class, falling back to grade, so a child with neither
    // shows the name followed by an empty part; with no child, the school name is used if not
    // blank, else the role label.
    val subtitle = child?.let { "${it.fullName} · ${it.className ?: it.grade.orEmpty()}" }
        ?: app.session.schoolName?.takeIf { it.isNotBlank() } ?: roleLabel(app.session.role)

    ScreenScaffold(
        title = title,
        onBack = if (detail.value != null) {{ detail.value = null }} else null,
        subtitle = subtitle,
        actions = {
            IconButton(onClick = signOut) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Logout,
                    contentDescription = "خروج",
                )
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // accessChecked keeps the lock from flashing before the check finishes, and the detail
            // == null condition lets any open detail page bypass the lock, which is how the
            // Subscription page can be reached from it.
            if (controller.accessChecked && !controller.accessGranted && detail.value == null) {
                ParentLockedPanel(
                    controller = controller,
                    onRequest = { detail.value = ParentDetail.Subscription },
                )
            } else {
                // The selector is shown only with two or more children and only on tab screens.
                if (detail.value == null && controller.children.size > 1) {
                    ChildSelector(controller)
                }
                // weight(1f) gives the content all height left over after the selector and tab
                // bar, keeping the bar pinned at the bottom.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Read into a local so the null check smart-casts; detail.value itself cannot
                    // be smart-cast.
                    val current = detail.value
                    if (current != null) {
                        ParentDetailScreen(current, controller)
                    } else {
                        when (tab.value) {
                            // Dashboard shortcuts either switch tabs or open a detail page, using
                            // the same state the tab bar and back arrow use.
                            ParentTab.Dashboard -> ParentDashboard(
                                controller = controller,
                                onOpenGrades = { tab.value = ParentTab.Grades },
                                onOpenAttendance = { tab.value = ParentTab.Attendance },
                                onOpenMessages = { tab.value = ParentTab.Messages },
                                onOpenDetail = { detail.value = it },
                            )
                            ParentTab.Grades -> ParentGrades(controller)
                            ParentTab.Attendance -> ParentAttendance(controller)
                            ParentTab.Messages -> ParentMessages(controller)
                            ParentTab.More -> ParentMore(
                                controller = controller,
                                onDetail = { detail.value = it },
                                onChangeSchool = onChangeSchool,
                                onSignOut = signOut,
                            )
                        }
                    }
                }
                // The tab bar exists only on tab screens; detail pages leave only the back arrow
                // for navigation.
                if (detail.value == null) {
                    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                        // The order of ParentTab.entries sets the bar order, and labels are held
                        // to one unwrapped line so they fit.
                        ParentTab.entries.forEach { item ->
                            NavigationBarItem(
                                selected = tab.value == item,
                                onClick = { tab.value = item },
                                icon = {
                                    Icon(imageVector = item.icon, contentDescription = null)
                                },
                                label = {
                                    Text(
                                        text = item.label,
                                        maxLines = 1,
                                        softWrap = false,
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                },
                                // Equal weight for all 5 items so they share space evenly
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shown in place of all parent content while access is not granted; it scrolls so the text and
 * button stay reachable on short screens, and the button only calls onRequest.
 */
@Composable
private fun ParentLockedPanel(controller: ParentController, onRequest: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "اشتراک والدین فعال نیست",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "برای مشاهدهٔ نمرات، حضور و غیاب و پیام‌های مدرسه، ابتدا درخواست فعال‌سازی اشتراک را ثبت کنید و منتظر تأیید مدیریت مرکزی بمانید.",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = onRequest,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) { Text("درخواست فعال‌سازی اشتراک") }
    }
}

/**
 * Draws one FilterChip per child; a chip counts as selected when its id equals selectedChildId,
 * and tapping it hands the id to controller.selectChild, so the highlight follows the controller's
 * state rather than local state.
 */
@Composable
private fun ChildSelector(controller: ParentController) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        controller.children.forEach { childItem ->
            val selected = controller.selectedChildId == childItem.id
            FilterChip(
                selected = selected,
                onClick = { controller.selectChild(childItem.id) },
                label = {
                    Text(
                        childItem.fullName,
                        style = MaterialTheme.typography.labelMedium,
                    )
                },
                leadingIcon = if (selected) {
                    { Icon(imageVector = Icons.Filled.Check, contentDescription = null) }
                } else null,
            )
        }
    }
}

/**
 * Wraps every detail page in one shared vertical scroll with padding, so the page composables are
 * laid out with unbounded height.
 */
@Composable
private fun ParentDetailScreen(detail: ParentDetail, controller: ParentController) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // Each ParentDetail value needs a branch here to render anything.
        when (detail) {
            ParentDetail.Schedule -> ParentSchedule(controller)
            ParentDetail.Homework -> ParentHomework(controller)
            ParentDetail.Exams -> ParentExams(controller)
            ParentDetail.Discipline -> ParentDiscipline(controller)
            ParentDetail.Finance -> ParentFinance(controller)
            ParentDetail.Subscription -> ParentSubscription(controller)
            ParentDetail.Notifications -> ParentNotifications(controller)
            ParentDetail.SmsOutbox -> ParentSmsOutbox(controller)
            ParentDetail.ChangePassword -> ParentChangePassword(controller)
            ParentDetail.Profile -> ParentProfile(controller)
        }
        // Bottom space keeps the last item of a scrolled page off the screen edge.
        Spacer(Modifier.height(24.dp))
    }
}
