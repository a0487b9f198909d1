/*
 * Builds the admin area: a scaffold with a title bar, a snackbar, the selected tab's screen and a
 * bottom navigation bar. One AdminController, holding the composition's coroutine scope, is shared
 * by every tab screen and bootstrapped once when the shell first enters composition. Controller
 * messages flow into the snackbar and are cleared after display. The selected tab is local UI
 * state, and changing it swaps the content shown above the navigation bar.
 */
package com.caltemex.app.ui.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.caltemex.app.SchoolApp
import com.caltemex.app.core.util.roleLabel
import com.caltemex.app.ui.components.AppTopBar
import kotlinx.coroutines.launch

@Composable
fun AdminShell(
    app: SchoolApp,
    onChangeSchool: () -> Unit = {},
    onSignOut: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the controller survives recomposition but is rebuilt if the
    // shell leaves composition, and a different app instance would not replace it.
    val controller = remember { AdminController(app, scope) }
    var selected by remember { mutableStateOf(AdminTab.Dashboard) }
    val snackbar = remember { SnackbarHostState() }

    // The Unit key runs bootstrap only once per time the shell enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        controller.bootstrap()
    }

    // Show each new controller message once, then clear it.
    LaunchedEffect(controller.message) {
        val message = controller.message
        if (!message.isNullOrBlank()) {
            // showSnackbar suspends until the snackbar is dismissed, so the message is cleared
            // only after it has been seen; a changed message restarts this effect and cancels the
            // pending display.
            snackbar.showSnackbar(message)
            controller.clearMessage()
        }
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = when (selected) {
                    AdminTab.Dashboard -> "پنل مدیریت"
                    AdminTab.Students -> "دانش‌آموزان"
                    AdminTab.Users -> "کاربران و نقش‌ها"
                    AdminTab.Classes -> "کلاس‌ها و دبیران"
                    AdminTab.Schools -> "مدارس و حساب مدیران"
                    AdminTab.More -> "بیشتر"
                },
                subtitle = "${controller.schoolName} · ${roleLabel(controller.role)}"
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
        ) {
            // Weight 1 gives the tab content all remaining height, keeping the navigation bar
            // pinned at the bottom.
            Box(modifier = Modifier.weight(1f)) {
                when (selected) {
                    // The dashboard's callback switches the shell to the More tab.
                    AdminTab.Dashboard -> AdminDashboardScreen(controller) { selected = AdminTab.More }
                    AdminTab.Students -> AdminStudentsScreen(controller)
                    AdminTab.Users -> AdminUsersScreen(controller)
                    AdminTab.Classes -> AdminClassesScreen(controller)
                    AdminTab.Schools -> AdminSchoolsScreen(controller)
                    AdminTab.More -> AdminMoreScreen(controller, onChangeSchool) {
                        // Sign-out is awaited before onSignOut runs, so if signOut throws, the
                        // caller is never told to leave.
                        scope.launch { app.auth.signOut(); onSignOut() }
                    }
                }
            }

            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // One item per enum constant, shown in declaration order.
                AdminTab.values().forEach { tab ->
                    NavigationBarItem(
                        selected = selected == tab,
                        onClick = { selected = tab },
                        icon = {
                            Icon(
                                imageVector = tab.icon,
                                contentDescription = tab.label
                            )
                        },
                        label = { Text(tab.label) }
                    )
                }
            }
        }
    }
}
