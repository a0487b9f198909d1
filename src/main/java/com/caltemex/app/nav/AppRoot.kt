/*
 * Drives the app's top-level screen flow as a small state machine over Phase. On first composition
 * a stored token is checked with the server, and the user then lands on login, a school picker or
 * a role-specific shell. Session data lives in app.session and is kept in step with the server's
 * session and school endpoints. The composable's own remembered state (phase, role, school list,
 * switching flag and error) decides what is drawn. Server calls run in coroutines from the
 * remembered scope, and each path ends by setting phase, which recomposes the when block below.
 */
package com.caltemex.app.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.caltemex.app.SchoolApp
import com.caltemex.app.core.model.SchoolOption
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.ui.admin.AdminShell
import com.caltemex.app.ui.common.SplashGate
import com.caltemex.app.ui.login.LoginScreen
import com.caltemex.app.ui.parent.ParentShell
import com.caltemex.app.ui.school.SchoolPickerScreen
import com.caltemex.app.ui.student.StudentShell
import com.caltemex.app.ui.teacher.TeacherShell

import kotlinx.coroutines.launch

@Composable
fun AppRoot(app: SchoolApp) {
    // Starts at Checking so the splash shows until verify() decides; every later transition is a
    // plain assignment that triggers recomposition.
    var phase by remember { mutableStateOf(Phase.Checking) }
    // Mirrors app.session.role locally so the SignedIn branch recomposes when the role changes;
    // null falls through to the else branch with the unsupported-role login.
    var role by remember { mutableStateOf<String?>(null) }
    var schools by remember { mutableStateOf<List<SchoolOption>>(emptyList()) }
    // True while a switchSchool request is in flight; onSelect ignores taps while it is set, so
    // two switches cannot overlap.
    var switching by remember { mutableStateOf(false) }
    var switchError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    /** Server-backed switchable schools. Returns an empty list when the request fails. */
    suspend fun refreshSchools(): List<SchoolOption> {
        // Every non-Ok result collapses to an empty list, so callers cannot tell a failed request
        // from an account with no schools.
        return when (val result = app.api.schools()) {
            is ApiResult.Ok -> {
                // Only a positive id replaces the stored one, so a zero from the server leaves the
                // current school unchanged.
                if (result.value.currentSchoolId > 0) app.session.schoolId = result.value.currentSchoolId
                result.value.schools
            }
            else -> emptyList()
        }
    }

    // Copies the same fields as verify(), but on failure it changes nothing and neither signs out
    // nor moves phase.
    suspend fun reloadIdentity() {
        // Re-fetch the session and adopt the server's user and active school.
        when (val r = app.api.session()) {
            is ApiResult.Ok -> {
                val user = r.value.user
                app.session.role = user.role
                app.session.displayName = user.displayName
                app.session.schoolName = user.schoolName
                app.session.modules = user.modules.toSet()
                if ((user.schoolId ?: 0) > 0) app.session.schoolId = user.schoolId!!
                role = user.role
            }
            else -> {
                // Keep the current identity.
            }
        }
    }

    /**
     * Checks the stored token with the server; only a verified session survives.
     * Admin roles without an active school are sent to the school picker.
     */
    suspend fun verify() {
        // Resetting to Checking first means a re-verify started from a shell shows the splash, not
        // the old shell, during the request.
        phase = Phase.Checking
        if (!app.session.hasSession) {
            phase = Phase.SignedOut
            return
        }
        app.api.adoptToken(app.session.token ?: "")
        when (val result = app.api.session()) {
            is ApiResult.Ok -> {
                val user = result.value.user
                app.session.role = user.role
                app.session.displayName = user.displayName
                app.session.schoolName = user.schoolName
                app.session.modules = user.modules.toSet()
                if ((user.schoolId ?: 0) > 0) app.session.schoolId = user.schoolId!!
                role = user.role
                // Admin-family roles with no school id (schoolId <= 0) need a school before the
                // dashboard; any other role, or an admin who already has one, goes straight in.
                if (user.role !in setOf("super_admin", "admin", "manager", "principal", "vice_principal", "school_admin") ||
                    app.session.schoolId > 0
                ) {
                    phase = Phase.SignedIn
                } else {
                    val list = refreshSchools()
                    schools = list
                    // Here one school is enough to show the picker, while login and switching need
                    // more than one; an empty list, including a failed fetch, still enters
                    // SignedIn.
                    if (list.isNotEmpty()) {
                        switchError = null
                        phase = Phase.PickingSchool
                    } else {
                        phase = Phase.SignedIn
                    }
                }
            }
            else -> {
                // A failed session check wipes both the stored session and the client's token, so
                // the next start begins signed out.
                app.session.clear()
                app.api.forgetToken()
                phase = Phase.SignedOut
            }
        }
    }

    /** Switch-school handler for the shells: re-fetches the schools and opens the picker when there are several. */
    fun beginSchoolSwitch() {
        // Runs outside any shell; if the refresh fails or returns a single school, phase stays
        // SignedIn and nothing visible changes.
        scope.launch {
            switchError = null
            schools = refreshSchools()
            if (schools.size > 1) {
                phase = Phase.PickingSchool
            }
        }
    }

    // One-time verification of a restored token. A missing token or a failed
    // session check invalidates locally and sends the user back to login.
    LaunchedEffect(Unit) { verify() }

    Surface(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            when (phase) {
                Phase.Checking -> SplashGate()

                // The callback receives the login result; the school list is fetched afterwards to
                // choose between the picker and the dashboard.
                Phase.SignedOut -> LoginScreen(app) { login ->
                    role = login.role
                    if ((login.schoolId ?: 0) > 0) app.session.schoolId = login.schoolId!!
                    // After login the selector opens only when the account
                    // really has several schools.
                    scope.launch {
                        val list = refreshSchools()
                        schools = list
                        // For example, two schools open the picker, while one school or a failed
                        // fetch (empty list) goes straight to SignedIn.
                        if (list.size > 1) {
                            switchError = null
                            phase = Phase.PickingSchool
                        } else {
                            phase = Phase.SignedIn
                        }
                    }
                }

                Phase.PickingSchool -> SchoolPickerScreen(
                    schools,
                    app.session.schoolId,
                    switching,
                    switchError,
                    onSelect = { option ->
                        // Activate the school on the server before entering the dashboard.
                        if (!switching && option.schoolId != app.session.schoolId) {
                            scope.launch {
                                switching = true
                                switchError = null
                                when (val result = app.api.switchSchool(option.schoolId)) {
                                    is ApiResult.Ok -> {
                                        // Falls back to the chosen option's id when the response
                                        // carries no school id.
                                        app.session.schoolId = result.value.schoolId ?: option.schoolId
                                        // Re-fetch the session so the role follows the
                                        // new school before the dashboard opens.
                                        reloadIdentity()
                                        // Cleared only after reloadIdentity returns, so the picker
                                        // stays locked until the role has been refreshed.
                                        switching = false
                                        phase = Phase.SignedIn
                                    }
                                    is ApiResult.Http -> { switching = false; switchError = result.message }
                                    is ApiResult.Network -> { switching = false; switchError = result.message }
                                    // An expired token during the switch signs the user out the
                                    // same way a failed verify() does.
                                    ApiResult.Unauthorized -> {
                                        switching = false
                                        app.session.clear(); app.api.forgetToken()
                                        phase = Phase.SignedOut
                                    }
                                }
                            }
                        } else {
                            phase = Phase.SignedIn
                        }
                    },
                    onDismiss = { phase = Phase.SignedIn },
                )

                // Each shell's trailing callback re-runs verify(), which re-checks the stored
                // token and can move phase to any state.
                Phase.SignedIn -> when (role) {
                    "student" -> StudentShell(app) { scope.launch { verify() } }
                    // Parent, teacher and admin shells get onChangeSchool.
                    "parent" -> ParentShell(app, onChangeSchool = { beginSchoolSwitch() }) { scope.launch { verify() } }
                    "teacher", "counselor" -> TeacherShell(app, onChangeSchool = { beginSchoolSwitch() }) { scope.launch { verify() } }
                    // The admin family includes manager.
                    "principal", "school_admin", "super_admin", "vice_principal", "admin", "manager" -> AdminShell(app, onChangeSchool = { beginSchoolSwitch() }) { scope.launch { verify() } }
                    else -> LoginScreen(
                        app,
                        "این نقش در نسخهٔ اندروید پشتیبانی نمی‌شود. با حساب ولی، دبیر یا دانش‌آموز وارد شوید.",
                    ) { login ->
                        role = login.role
                        // This retry login repeats the post-login school check, but unlike the
                        // first login it does not copy the login's school id into the session.
                        scope.launch {
                            val list = refreshSchools()
                            schools = list
                            if (list.size > 1) {
                                switchError = null
                                phase = Phase.PickingSchool
                            } else {
                                phase = Phase.SignedIn
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Phase is held with remember, not rememberSaveable, so recreating the composition starts again at
 * Checking.
 */
private enum class Phase { Checking, SignedOut, PickingSchool, SignedIn }
