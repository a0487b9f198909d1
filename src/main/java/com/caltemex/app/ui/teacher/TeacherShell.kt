/*
 * Hosts the teacher's area. One controller, created once and bootstrapped once, is shared by all
 * four tab screens, while a local tab state picks which screen fills the space above the bottom
 * navigation bar. The title follows the tab, and the subtitle comes from the controller's selected
 * class or from the session. Sign-out from the top bar or the More tab runs the same coroutine.
 */
package com.caltemex.app.ui.teacher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.caltemex.app.SchoolApp
import com.caltemex.app.core.util.roleLabel
import com.caltemex.app.ui.components.ScreenScaffold
import kotlinx.coroutines.launch

@Composable
fun TeacherShell(app: SchoolApp, onChangeSchool: () -> Unit = {}, onSignOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember keeps one controller across recompositions, so its state survives tab switches. It
    // is not rebuilt if app changes.
    val controller = remember { TeacherController(app, scope) }
    var tab by remember { mutableStateOf(TeacherTab.Classes) }

    // The Unit key runs bootstrap once, when the shell enters composition, not on each
    // recomposition or tab change.
    LaunchedEffect(Unit) { controller.bootstrap() }

    // Keyed on scope, app and onSignOut, so the lambda is rebuilt only when one of them changes.
    val handleSignOut: () -> Unit = remember(scope, app, onSignOut) {
        {
            scope.launch {
                // onSignOut runs only after signOut returns inside the coroutine, so navigation
                // follows the auth call.
                app.auth.signOut()
                onSignOut()
            }
        }
    }

    val title = when (tab) {
        TeacherTab.Classes -> "کلاس‌های من"
        TeacherTab.Grades -> "ثبت نمره"
        TeacherTab.Attendance -> "ثبت حضور و غیاب"
        TeacherTab.More -> "بیشتر"
    }
    // A selected class named A with a null grade shows a dash for the grade. With no selected
    // class, a blank school name falls back to the role label.
    val subtitle = controller.selectedClass?.let { "${it.name} · پایهٔ ${it.grade ?: "—"}" }
        ?: (app.session.schoolName?.takeIf { it.isNotBlank() } ?: roleLabel(app.session.role))

    ScreenScaffold(
        title = title,
        subtitle = subtitle,
        actions = { IconButton(onClick = handleSignOut) { Icon(Icons.Outlined.Logout, null) } },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // weight(1f) gives the tab content all the height the navigation bar leaves, keeping
            // the bar at the bottom.
            Box(Modifier.weight(1f)) {
                when (tab) {
                    TeacherTab.Classes -> TeacherClasses(controller)
                    TeacherTab.Grades -> TeacherGradeEntry(controller)
                    TeacherTab.Attendance -> TeacherAttendance(controller)
                    TeacherTab.More -> TeacherMore(controller, onChangeSchool, handleSignOut)
                }
            }
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // There is one item per enum entry, in declaration order. Tapping one sets tab,
                // which recomposes the title and the content.
                TeacherTab.values().forEach { item ->
                    NavigationBarItem(
                        selected = tab == item,
                        onClick = { tab = item },
                        icon = { Icon(item.icon, item.label) },
                        label = { Text(item.label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    )
                }
            }
        }
    }
}
