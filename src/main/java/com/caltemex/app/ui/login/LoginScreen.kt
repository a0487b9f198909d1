/*
 * Provides the sign-in form as one composable with local field, busy and error state. submit
 * checks the fields, then calls login in a coroutine. On success it fills the shared session,
 * switches the API client to the new token, and fetches the school name before handing the login
 * answer to the caller. On failure it shows the error text from the result.
 */
package com.caltemex.app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.caltemex.app.R
import com.caltemex.app.SchoolApp
import com.caltemex.app.core.model.LoginResponse
import com.caltemex.app.core.net.ApiResult
import com.caltemex.app.core.net.errorText
import com.caltemex.app.core.util.toEnglishDigits
import com.caltemex.app.ui.components.CopyrightFooter
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.navy
import kotlinx.coroutines.launch

/**
 * Signs in with username and password. On success the session is stored and the token adopted
 * before [onLoggedIn] gets the server's answer; [message] is shown above the form.
 */
@Composable
fun LoginScreen(app: SchoolApp, message: String? = null, onLoggedIn: (LoginResponse) -> Unit) {
    // Plain remember keeps the fields only while this composable stays in composition; they are
    // not saved across recreation.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Local helper that runs the whole sign-in; the button is its only caller.
    fun submit() {
        // Surrounding spaces are dropped and digits are normalised by toEnglishDigits before
        // sending. The password is sent exactly as typed.
        val user = username.trim().toEnglishDigits()
        // An empty username or password stops here with a local error, and no request is made.
        if (user.isEmpty() || password.isEmpty()) {
            error = "نام کاربری و رمز عبور را وارد کنید."
            return
        }
        // The coroutine belongs to this composable's scope, so leaving the screen cancels a
        // pending login.
        scope.launch {
            // The earlier error is cleared as the request starts.
            busy = true
            error = null
            // Any result other than Ok is treated as a failure and shown through errorText.
            when (val r = app.api.login(user, password)) {
                is ApiResult.Ok -> {
                    val login = r.value
                    // The session fields are filled from the server's answer; the token comes
                    // first.
                    app.session.token = login.token
                    // If the server returns a blank username, the name the user typed is stored
                    // instead.
                    app.session.username = login.username.ifBlank { user }
                    app.session.role = login.role
                    app.session.displayName = login.displayName
                    // Converting to a set drops duplicate module names.
                    app.session.modules = login.modules.toSet()
                    // adoptToken runs before session(), so the follow-up request is made after the
                    // client has the new token.
                    app.api.adoptToken(login.token)
                    // Any non-Ok answer from session() leaves schoolName null, and sign-in
                    // continues regardless.
                    app.session.schoolName = (app.api.session() as? ApiResult.Ok)?.value?.user?.schoolName
                    // Busy is cleared before onLoggedIn, so the form is no longer busy when the
                    // caller moves on.
                    busy = false
                    onLoggedIn(login)
                }
                else -> {
                    busy = false
                    error = r.errorText()
                }
            }
        }
    }

    // The outer column scrolls, so the fields and button stay reachable when the keyboard takes
    // space.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.fillMaxWidth().background(navy).padding(vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.app_name), color = Color.White, style = MaterialTheme.typography.headlineMedium)
            Text("ورود به سامانهٔ مدرسه", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyMedium)
        }
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A null or blank message adds nothing to the form.
            if (!message.isNullOrBlank()) Text(message, color = danger, style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("نام کاربری") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("login_username"),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("رمز عبور") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth().testTag("login_password"),
            )
            // The local error shows between the password field and the button.
            error?.let { Text(it, color = danger, style = MaterialTheme.typography.bodyMedium) }
            // The button stays enabled while a request runs. The busy check in onClick is what
            // ignores extra taps. The test tags let UI tests find the fields and the button.
            Button(
                onClick = { if (!busy) submit() },
                modifier = Modifier.fillMaxWidth().height(50.dp).testTag("login_submit"),
            ) {
                // While busy, a small white spinner replaces the label inside the same 50dp-high
                // button.
                if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("ورود")
            }
        }
        Spacer(Modifier.height(24.dp))
        CopyrightFooter()
    }
}
